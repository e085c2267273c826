/*
 * Holds named Serializable values and flattens them into a Parcel so they can cross a Binder call.
 * writeToParcel writes the entry count, then for each entry its name, its ValueType code, a
 * type-only flag and, unless that flag is set, the value itself. CREATOR reads the same fields in
 * the same order, so the two must change together.
 */
package cn.jiguang.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

// Named values of the types that ValueType names; a value that is a ValueType itself asks for that type
public final class ShareValues implements Parcelable {
    /**
     * A LinkedHashMap writes entries in the order they were first put; putting an existing name
     * again replaces its value in the same position.
     */
    private final Map<String, Serializable> values = new LinkedHashMap<>();

    public static final Creator<ShareValues> CREATOR = new Creator<ShareValues>() {
        @Override
        public ShareValues createFromParcel(Parcel source) {
            ShareValues shareValues = new ShareValues();
            for (int count = source.readInt(); count > 0; count--) {
                String name = source.readString();
                ValueType type = ValueType.fromCode(source.readInt());
                boolean typeOnly = source.readInt() != 0;
                shareValues.put(name, typeOnly ? type : (Serializable) source.readValue(ShareValues.class.getClassLoader()));
            }
            return shareValues;
        }

        @Override
        public ShareValues[] newArray(int size) {
            return new ShareValues[size];
        }
    };

    public void put(String name, Serializable value) {
        values.put(name, value);
    }

    public Serializable get(String name) {
        return values.get(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(values.size());
        for (Map.Entry<String, Serializable> entry : values.entrySet()) {
            ValueType type = ValueType.typeOf(entry.getValue());
            // This compares identity, not equals: only a value that is the very ValueType constant
            // typeOf returns is sent as a bare type code, and the reader then stores that
            // constant.
            boolean typeOnly = entry.getValue() == type;
            dest.writeString(entry.getKey());
            dest.writeInt(type.typeCode);
            dest.writeInt(typeOnly ? 1 : 0);
            if (!typeOnly) {
                dest.writeValue(entry.getValue());
            }
        }
    }
}
