import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Named records over javax.microedition.rms: each name is a record store holding one record.
 */
final class DataStore {

	/**
	 * Record stores opened so far, by name; closeAll closes them.
	 */
	private static Hashtable open = new Hashtable();

	private static RecordStore open(String name, boolean create) throws Exception {
		RecordStore store = (RecordStore) open.get(name);
		if (store == null) {
			store = RecordStore.openRecordStore(name, create);
			open.put(name, store);
		}
		return store;
	}

	/**
	 * @return the record's bytes, or null when there is no such record.
	 */
	static byte[] load(String name) {
		try {
			if (!exists(name))
				return null;
			RecordStore store = open(name, false);
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stores length bytes of data from offset as the record; create makes the store if missing.
	 */
	static void save(String name, byte[] data, int offset, int length, boolean create) throws Exception {
		RecordStore store = open(name, create);
		if (store.getNumRecords() == 0)
			store.addRecord(data, offset, length);
		else
			store.setRecord(1, data, offset, length);
	}

	static boolean exists(String name) {
		if (open.get(name) != null)
			return true;
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name))
				return true;
		return false;
	}

	static void closeAll() {
		for (java.util.Enumeration e = open.elements(); e.hasMoreElements();)
			try {
				((RecordStore) e.nextElement()).closeRecordStore();
			} catch (Exception ignored) {
			}
		open.clear();
	}
}
