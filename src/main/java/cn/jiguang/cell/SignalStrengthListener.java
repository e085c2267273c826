/*
 * Finishes a CellInfoCollector pass when per-cell info is unavailable. On a signal strength update
 * it records the GSM signal value on the collector, builds entries for the serving cell from its
 * GSM or CDMA location and for each neighboring cell, hands them to storeCells and notifyCallback,
 * and then unregisters itself through stopListening.
 */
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
	/**
	 * Log tag and message, filled by the static initializer in the same way as in
	 * CellInfoCollector but with a different key.
	 */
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

	public SignalStrengthListener(CellInfoCollector collector) {
		this.collector = collector;
	}

	@Override
	public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		// This raw value becomes the serving cell's signal, whereas neighbor signals below are
		// converted to dBm.
		this.collector.signalStrength = signalStrength.getGsmSignalStrength();
		JSONArray cells = new JSONArray();
		CellLocation cellLocation = null;
		try {
			cellLocation = this.collector.telephonyManager.getCellLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a location nothing is stored or reported, yet listening still stops at the end,
		// so the collector's callback is not invoked on this update.
		if (cellLocation != null) {
			try {
				// Only GSM and CDMA locations yield a serving-cell entry; for CDMA the base
				// station id and network id fill the cid and lac slots.
				if ((cellLocation instanceof GsmCellLocation)) {
					GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
					int cid = gsmCellLocation.getCid();
					int lac = gsmCellLocation.getLac();
					cells.put(this.collector.buildCellJson(this.collector.signalStrength, cid, lac));
				} else if ((cellLocation instanceof CdmaCellLocation)) {
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
					int cid = cdmaCellLocation.getBaseStationId();
					int lac = cdmaCellLocation.getNetworkId();
					cells.put(this.collector.buildCellJson(this.collector.signalStrength, cid, lac));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<NeighboringCellInfo> neighbors = this.collector.telephonyManager.getNeighboringCellInfo();

			if (neighbors != null) {
				Iterator<NeighboringCellInfo> iterator = neighbors.iterator();
				while (iterator.hasNext()) {
					NeighboringCellInfo neighbor = iterator.next();
					// ASU to dBm
					int rssi = neighbor.getRssi() * 2 - 113;
					int cid = neighbor.getCid();
					int lac = neighbor.getLac();
					// Neighbors with cid 65535 or more are dropped, the same limit
					// buildValidCellJson applies to GSM.
					if (cid < 65535) {
						cells.put(this.collector.buildCellJson(rssi, cid, lac));
					}
				}
			}

			this.collector.storeCells(cells);
			this.collector.notifyCallback();
		}

		Logger.warn(STRINGS[0], STRINGS[1] + this.collector.signalStrength);
		// Unregisters after handling this update, whether or not cells were stored.
		this.collector.stopListening();
	}
}
