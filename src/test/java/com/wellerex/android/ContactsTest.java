/*
 * Checks the contacts upload end to end: rows put into the phones, contact_groups and
 * raw_contact_entities tables go up through SyncService, and the test reads what the relay host
 * holds for the device. Contacts come back keyed "c:<contact id>" and groups "g:<group id>". Each
 * accepted update_contacts call leaves one batch holding its version, its updated chunks and its
 * deleted ids.
 */
package com.wellerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ContactsTest extends AndroidHost {
    /**
     * The row alternates column names and values, and extra pairs are appended at the end, so
     * contact(1, "5550000001", "is_super_primary", 1) gives eight entries ending in
     * is_super_primary, 1.
     */
    private void contact(int id, String number, Object... more_columns) {
        Object[] columns = { "contact_id", id, "data1", number, "display_name", "Contact " + id };
        Object[] row = java.util.Arrays.copyOf(columns, columns.length + more_columns.length);
        System.arraycopy(more_columns, 0, row, columns.length, more_columns.length);
        stores.add("phones", row);
    }

    private void syncContacts() throws Exception {
        assertFalse(sync(SyncService.class, ContactsContract.AUTHORITY).hasError());
    }

    private List<JSONObject> batches() {
        return device().contact_batches;
    }

    @Test
    public void changedContactsReachTheHost() throws Exception {
        attach(relay.newConnectLink());
        contact(1, "5550000001");
        contact(2, "5550000002");
        contact(3, "5550000003");
        syncContacts();
        assertEquals(3, device().contacts().size());
        assertEquals("Contact 2", device().contacts().get("c:2").getString("name"));

        // A sync with nothing changed must send no batch, while one changed number plus one
        // removed contact must then go up in exactly one batch.
        int sent = batches().size();
        syncContacts();
        assertEquals(sent, batches().size());

        stores.db.execSQL("UPDATE phones SET data1 = '5559999999' WHERE contact_id = 2");
        stores.db.execSQL("DELETE FROM phones WHERE contact_id = 3");
        syncContacts();
        assertEquals(sent + 1, batches().size());
        assertEquals(2, device().contacts().size());
        assertEquals("5559999999", device().contacts().get("c:2").getJSONArray("numbers")
                .getJSONObject(0).getString("number"));
    }

    @Test
    public void replacedContactsGoInBatchesOfTenWithRisingVersions() throws Exception {
        attach(relay.newConnectLink());
        for (int id = 1; id <= 40; id++) {
            contact(id, "55500000" + id);
        }
        syncContacts();
        stores.db.execSQL("DELETE FROM phones");
        for (int id = 41; id <= 60; id++) {
            contact(id, "55500000" + id);
        }
        syncContacts();
        assertEquals(20, device().contacts().size());
        assertTrue(device().contacts().containsKey("c:41"));
        for (int i = 0; i < batches().size(); i++) {
            JSONObject batch = batches().get(i);
            // Updated chunks and deleted ids together stay at ten or fewer per batch, and batch i
            // carries version "i". The host counts up from "0", so a restart in between would
            // break that sequence.
            assertTrue(batch.getJSONObject("updated").length() + batch.getJSONArray("deleted").length() <= 10);
            assertEquals(String.valueOf(i), batch.getString("version"));
        }
        assertTrue(batches().size() >= 5);
    }

    @Test
    public void refusedVersionResendsEverything() throws Exception {
        attach(relay.newConnectLink());
        contact(1, "5550000001");
        contact(2, "5550000002");
        syncContacts();
        // Puts the host at a version the app does not hold, so the app's next batch is answered
        // WRONG_VERSION and the app must start again at "0" with all three contacts.
        device().contacts_version = 7;
        contact(3, "5550000003");
        syncContacts();
        JSONObject last = batches().get(batches().size() - 1);
        assertEquals("0", last.getString("version"));
        assertEquals(3, last.getJSONObject("updated").length());
        assertEquals(3, device().contacts().size());
    }

    @Test
    public void groupTakesPrimaryNumberElseTheLast() throws Exception {
        attach(relay.newConnectLink());
        // Contact 1 has its first number marked primary, while contact 2 has two numbers and
        // neither is marked.
        contact(1, "5550000001", "is_super_primary", 1);
        contact(1, "5550000011");
        contact(2, "5550000002");
        contact(2, "5550000022");
        stores.add("contact_groups", "_id", 9, "title", "Family");
        stores.add("contact_groups", "_id", 10, "title", "Empty");
        for (int id = 1; id <= 2; id++) {
            // Membership rows carry the group id in data1, and group 10 gets no member, so it must
            // not be uploaded.
            stores.add("raw_contact_entities", "contact_id", id, "data1", 9, "mimetype", GroupMembership.CONTENT_ITEM_TYPE);
        }
        syncContacts();
        JSONObject group = device().contacts().get("g:9");
        assertEquals("Family", group.getString("name"));
        // The order of the group's numbers is not fixed, so they are compared as a set: contact 1
        // gives its primary number and contact 2 gives its last one.
        List<Object> numbers = java.util.Arrays.asList(group.getJSONArray("numbers").get(0),
                group.getJSONArray("numbers").get(1));
        assertTrue(numbers.contains("5550000001") && numbers.contains("5550000022"));
        assertFalse(device().contacts().containsKey("g:10"));
    }
}
