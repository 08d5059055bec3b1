package com.obmebex;

import javax.microedition.rms.RecordStore;

/**
 * Stores of one record each, over the MIDP record store: record 1 holds the whole store. A store
 * that cannot be opened reads as missing, and a write to it is lost.
 */
final class RmsStorage {
   static boolean exists(String name) {
      String[] names = RecordStore.listRecordStores();
      for(int i = 0; names != null && i < names.length; ++i) {
         if(names[i].equals(name)) {
            return true;
         }
      }

      return false;
   }

   /** Creates the store with a record of size zero bytes. */
   static void create(String name, int size) {
      write(name, new byte[size]);
   }

   /** Returns the record, or null when the store or its record is missing. */
   static byte[] read(String name) {
      if(!exists(name)) {
         return null;
      }

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }

   static void write(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         try {
            if(store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
