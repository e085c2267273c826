package cn.jiguang.cell;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.telephony.NeighboringCellInfo;

import cn.jiguang.log.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

final class SignalStrengthListener extends PhoneStateListener {
	private static final String[] STRINGS;
	final CellInfoCollector collector;

	static {
		String[] encoded = new String[] {
			"", ""
		};
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int length = chars.length;
			int pos = 0;
			// every character is XOR-ed with a rolling five-value key
			while (pos < length) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 24;
						break;
					case 1:
						key = 91;
						break;
					case 2:
						key = 30;
						break;
					case 3:
						key = 9;
						break;
					default:
						key = 95;
						break;
				}
				chars[pos] = (char) (key ^ chars[pos]);
				pos++;
			}
			decoded[n] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	public SignalStrengthListener(CellInfoCollector collector2) {
		this.collector = collector2;
	}

	@Override
	public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		this.collector.signalStrength = signalStrength.getGsmSignalStrength();
		JSONArray localJSONArray = new JSONArray();
		CellLocation localCellLocation = null;
		try {
			localCellLocation = this.collector.telephonyManager.getCellLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (localCellLocation != null) {
			try {
				if ((localCellLocation instanceof GsmCellLocation)) {
					GsmCellLocation localGsmCellLocation = (GsmCellLocation) localCellLocation;
					int localBts = localGsmCellLocation.getCid();
					int localNebts = localGsmCellLocation.getLac();
					localJSONArray.put(this.collector.buildCellJson(this.collector.signalStrength, localBts, localNebts));
				} else if ((localCellLocation instanceof CdmaCellLocation)) {
					CdmaCellLocation localCdmaCellLocation = (CdmaCellLocation) localCellLocation;
					int localBts = localCdmaCellLocation.getBaseStationId();
					int localNebts = localCdmaCellLocation.getNetworkId();
					localJSONArray.put(this.collector.buildCellJson(this.collector.signalStrength, localBts, localNebts));
				}
			} catch (Exception localException) {
				localException.printStackTrace();
			}
			List<NeighboringCellInfo> localList = this.collector.telephonyManager.getNeighboringCellInfo();

			if (localList != null) {
				Iterator localIterator = localList.iterator();
				while (localIterator.hasNext()) {
					NeighboringCellInfo localNeighboringCellInfo = (NeighboringCellInfo) localIterator.next();
					// ASU to dBm
					int rssi = localNeighboringCellInfo.getRssi() * 2 - 113;
					int cid = localNeighboringCellInfo.getCid();
					int lac = localNeighboringCellInfo.getLac();
					if (cid < 65535) {
						localJSONArray.put(this.collector.buildCellJson(rssi, cid, lac));
					}
				}
			}

			this.collector.storeCells(localJSONArray);
			this.collector.notifyCallback();
		}

		Logger.warn(STRINGS[0], STRINGS[1] + this.collector.signalStrength);
		this.collector.stopListening();
	}
}
