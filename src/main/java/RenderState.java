/*
 * Holds shared settings and game values in static fields and saves one record through the MIDP
 * RecordStore. Saving takes two steps: openWriter returns a stream over an in-memory buffer, then
 * closeStreams writes that buffer as record 1 of the named store before closing the streams.
 * openReader loads record 1 into a memory stream, or returns null on failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class RenderState
{
	private static int pendingMode = 0;
	private static int saveVersion = 5;
	public static int selectedIndex = 0;
	public static int[] intValues;
	public static boolean enabled;
	private static String storeName = null;
	private static ByteArrayOutputStream recordBuffer = null;
	private static DataOutputStream recordWriter = null;
	private static DataInputStream recordReader = null;
	public static String lastText;
	public static String otherText;
	public static boolean musicOn;
	public static boolean sfxOn;
	public static String extraText;
	public static String firstName2;
	public static String userLanguage;
	public static String extraText2;
	/**
	 * Indexed accessors reach fixed arrays of 18, 21 and 1 entries, so an out-of-range index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] intRecords = new int[18];
	private static int[] intCounters = new int[21];
	private static String[] stringSlots = new String[1];
	private static Hashtable objectCache = new Hashtable();
	
	public static final void setIntSlot(final int n, final int n2) {
		intRecords[n] = n2;
	}
	
	public static final int getIntSlot(final int n) {
		return intRecords[n];
	}
	
	public static final void setCounter(final int n, final int n2) {
		intCounters[n] = n2;
	}
	
	public static final int getCounter(final int n) {
		return intCounters[n];
	}
	
	public static final void setStringSlot(final int n, final String s) {
		stringSlots[n] = s;
	}
	
	public static final String getStringSlot(final int n) {
		return stringSlots[n];
	}
	
	public static final void setMode(final int pendingMode) {
		RenderState.pendingMode = pendingMode;
	}
	
	public static final int getMode() {
		return RenderState.pendingMode;
	}
	
	public static final void setSaveVersion(final int saveVersion) {
		RenderState.saveVersion = saveVersion;
	}
	
	public static final int getSaveVersion() {
		return RenderState.saveVersion;
	}
	
	public static final DataInputStream openReader(final String s) {
		try {
			// The store is opened without being created, so a missing store or record yields null;
			// the record is copied into memory, which lets the store close at once.
			final RecordStore open = RecordStore.openRecordStore(s, false);
			recordReader = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)));
			open.closeRecordStore();
		}
		catch (Exception ex) {
			recordReader = null;
		}
		return recordReader;
	}
	
	public static final DataOutputStream openWriter(final String storeName) {
		try {
			// Nothing reaches the store until closeStreams runs, and calling this again discards
			// any unsaved buffer.
			RenderState.storeName = storeName;
			recordBuffer = new ByteArrayOutputStream();
			recordWriter = new DataOutputStream(recordBuffer);
		}
		catch (Exception ex) {}
		return recordWriter;
	}
	
	public static final void closeStreams() {
		try {
			// Any pending write buffer is flushed first, then each stream is closed and cleared;
			// errors are ignored.
			if (recordBuffer != null) {
				writeRecord();
			}
			if (recordWriter != null) {
				recordWriter.close();
				recordWriter = null;
			}
			if (recordReader != null) {
				recordReader.close();
				recordReader = null;
			}
		}
		catch (Exception ex) {}
	}
	
	private static void writeRecord() {
		RecordStore open = null;
		try {
			final byte[] byteArray = recordBuffer.toByteArray();
			recordBuffer.close();
			recordBuffer = null;
			// Record 1 is overwritten when the store already has records; otherwise the data is
			// added as its first record.
			if ((open = RecordStore.openRecordStore(RenderState.storeName, true)).getNumRecords() > 0) {
				open.setRecord(1, byteArray, 0,byteArray.length);
			}
			else {
				open.addRecord(byteArray, 0, byteArray.length);
			}
			open.closeRecordStore();
		}
		catch (Exception ex) {
			// A failed write still closes the store it opened.
			try {
				open.closeRecordStore();
			}
			catch (Exception closeEx) {}
		}
	}
	
	public static final void clearRecord(final String s) {
		try {
			// Deletes the whole store; the exception from a missing store is ignored.
			RecordStore.deleteRecordStore(s);
		}
		catch (Exception ex) {}
	}
	
	public static final void putObject(final int n, final Object o) {
		// Null is skipped because Hashtable rejects null values; keys are boxed slot numbers, so
		// reusing a number replaces the earlier object.
		if (o != null) {
			objectCache.put(new Integer(n), o);
		}
	}
}
