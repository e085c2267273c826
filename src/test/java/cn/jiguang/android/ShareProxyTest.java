/*
 * Checks that ShareProxy carries ShareValues to a ShareStub and back unchanged, and that
 * ValueType.fromCode rejects unknown codes. The proxy is built directly on the stub, because
 * asInterface returns the stub itself for a local object, as the first assertion shows. Both the
 * fetch and push paths are compared key by key.
 */
package cn.jiguang.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareProxyTest {
    // The service side: it hands back what it is given
    static final class EchoService extends ShareStub {
        /**
         * Keeps the values from the last push so the test can compare them.
         */
        ShareValues pushed;

        @Override
        public ShareValues fetchValues(String name, ShareValues values, int flags) {
            return values;
        }

        @Override
        public boolean pushValues(String name, ShareValues values, boolean commit, int flags) {
            pushed = values;
            return commit;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public IBinder getServiceBinder(String name, String tag) {
            return this;
        }
    }

    @Test
    public void proxyCarriesValuesOfEveryTypeThroughTheStubIntact() throws Exception {
        EchoService service = new EchoService();
        assertSame(service, ShareStub.asInterface(service));
        ShareService proxy = new ShareProxy(service);

        Map<String, Serializable> expected = new LinkedHashMap<>();
        expected.put("string", "text");
        expected.put("integer", 7);
        expected.put("boolean", true);
        // 1L << 40 is 1,099,511,627,776, beyond the int range, so this entry checks that a long is
        // not narrowed.
        expected.put("long", 1L << 40);
        expected.put("float", 1.5f);
        // It is wrapped in a HashSet because the map holds Serializable values and the static type
        // of Set.of is not Serializable.
        expected.put("set", new HashSet<>(Set.of("a", "b")));
        // A bare ValueType takes the type-only path in ShareValues, and the later assertSame
        // checks that it comes back as the same constant.
        expected.put("type", ValueType.longType);
        ShareValues values = new ShareValues();
        expected.forEach(values::put);

        ShareValues fetched = proxy.fetchValues("prefs", values, 0);
        assertTrue(proxy.pushValues("prefs", values, true, 0));
        for (Map.Entry<String, Serializable> entry : expected.entrySet()) {
            assertEquals(entry.getValue(), fetched.get(entry.getKey()));
            assertEquals(entry.getValue(), service.pushed.get(entry.getKey()));
        }
        assertSame(ValueType.longType, fetched.get("type"));
        // A null ShareValues argument is expected to come back as null.
        assertNull(proxy.fetchValues("prefs", null, 0));
        assertTrue(proxy.isReady());
        assertSame(service, proxy.getServiceBinder("name", "tag"));
    }

    @Test
    public void fromCodeRefusesUnknownCode() {
        assertSame(ValueType.setType, ValueType.fromCode(6));
        assertThrows(IllegalArgumentException.class, () -> ValueType.fromCode(7));
    }
}
