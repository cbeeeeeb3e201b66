package com.wellerex.android;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads phone contacts and non-system groups into JSON objects keyed by "c:" plus contact id and
 * "g:" plus group row id, so both kinds can share one map.
 */
final class ContactUtil {

    /**
     * Contacts must be loaded first, because group numbers are taken from them. Groups are merged
     * only after updateMembers has run.
     */
    public static Map<String, JSONObject> loadContacts(ContentProviderClient client)
            throws RemoteException {

        Map<String, JSONObject> contacts = new HashMap<String, JSONObject>();
        queryContacts(client, contacts);
        Map<String, JSONObject> groups = new HashMap<String, JSONObject>();
        queryGroups(client, groups);
        Map<String, Set<String>> group_members = queryGroupMembers(client, contacts);
        updateMembers(contacts, groups, group_members);
        // Only groups left with at least one number are copied in, because updateMembers has
        // already removed the empty ones.
        for (Map.Entry<String, JSONObject> entry : groups.entrySet()) {
            contacts.put(entry.getKey(), entry.getValue());
        }

        return contacts;
    }

    /**
     * Expects the "numbers" array that every entry from loadContacts carries; a missing array is
     * rethrown as a RuntimeException.
     */
    public static int getContactSize(JSONObject contact) {
        try {
            return contact.getJSONArray("numbers").length();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives each group one number per member contact: the first one flagged primary, else the last
     * one listed. For [A, B(primary), C] it picks B; for [A, C] it picks C. Groups that end up
     * with no numbers are removed.
     */
    private static void updateMembers(Map<String, JSONObject> contacts,
            Map<String, JSONObject> groups, Map<String, Set<String>> group_members) {
        try {
            for (Iterator<Map.Entry<String, JSONObject>> groups_it = groups.entrySet().iterator(); groups_it
                    .hasNext();) {
                Map.Entry<String, JSONObject> entry = groups_it.next();
                JSONObject group = entry.getValue();
                Set<String> members = group_members.get(entry.getKey());
                JSONArray numbers = new JSONArray();
                if (members != null) {
                    for (String contact_id : members) {
                        // Members whose contact was skipped in queryContacts, because it had no
                        // number or no name, are not in the map and add nothing.
                        JSONObject contact = contacts.get(contact_id);
                        if (contact != null) {
                            JSONArray contact_numbers = contact.getJSONArray("numbers");
                            for (int i = 0; i < contact_numbers.length(); ++i) {
                                JSONObject number = contact_numbers.getJSONObject(i);
                                // The last-index test makes sure each contact gives exactly one
                                // number even when none is flagged primary.
                                if (number.optBoolean("primary", false)
                                        || i == contact_numbers.length() - 1) {
                                    String number_str = number.getString("number");
                                    numbers.put(number_str);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (numbers.length() > 0) {
                    group.put("numbers", numbers);
                } else {
                    // Removing through the iterator keeps the entrySet loop valid; removing
                    // through the map here would throw ConcurrentModificationException.
                    groups_it.remove();
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills groups with entries keyed by "g:" plus the group row id. Only rows with a null
     * SYSTEM_ID are read.
     */
    private static void queryGroups(ContentProviderClient client, Map<String, JSONObject> groups)
            throws RemoteException {
        String[] query_projection = new String[] {
                ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
                ContactsContract.Groups.SYSTEM_ID,
        };
        Cursor cursor = client.query(ContactsContract.Groups.CONTENT_URI, query_projection,
                "SYSTEM_ID IS NULL", null, null);
        try {
            final int id_idx = cursor.getColumnIndex(ContactsContract.Groups._ID);
            final int title_idx = cursor.getColumnIndex(ContactsContract.Groups.TITLE);
            final int system_id_idx = cursor.getColumnIndex(ContactsContract.Groups.SYSTEM_ID);
            while (cursor.moveToNext()) {
                // Must match the "g:" keys built in queryGroupMembers from the GroupMembership
                // group row id, or no group would find its members.
                String id = "g:" + cursor.getLong(id_idx);
                String name = cursor.getString(system_id_idx);
                if (name == null) {
                    name = cursor.getString(title_idx);
                }
                // Rows where neither SYSTEM_ID nor TITLE gives a name are skipped.
                if (name != null) {
                    JSONObject group = new JSONObject();
                    group.put("name", name);
                    group.put("type", "group");
                    groups.put(id, group);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    /**
     * One cursor row per phone number. Rows are merged by CONTACT_ID into one object per contact,
     * and rows with a null number are skipped. A contact is created only from a row that has a
     * display name, so contacts with no usable number never appear.
     */
    private static void queryContacts(ContentProviderClient client, Map<String, JSONObject> contacts)
            throws RemoteException {
        String[] query_projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                // data1 is the number, data2 the type. If data2 == TYPE_CUSTOM (0)
                // then data3 holds the label.
                // is_super_primary says the user chose this one as the default
                // number for the contact
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
        };
        Cursor cursor = client.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                query_projection, null, null, null);
        try {
            final int number_idx = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int type_idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            final int label_idx = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
            final int primary_idx = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY);
            final int cid_idx = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            final int name_idx = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY);

            while (cursor.moveToNext()) {
                // This prefix must match the contact keys built in queryGroupMembers.
                String contact_id = "c:" + cursor.getLong(cid_idx);
                String number = cursor.getString(number_idx);
                if (number == null) {
                    continue;
                }
                JSONObject contact = contacts.get(contact_id);
                if (contact == null) {
                    String name = cursor.getString(name_idx);
                    if (name == null) {
                        continue;
                    }
                    contact = new JSONObject();
                    contact.put("name", name);

                    contact.put("type", "contact");
                    contact.put("numbers", new JSONArray());
                    contacts.put(contact_id, contact);
                }
                int type = cursor.getInt(type_idx);
                // Any nonzero IS_SUPER_PRIMARY counts as primary. The "primary" key is written
                // only when true, so readers must default it to false, as updateMembers does.
                boolean is_primary = 0 != cursor.getLong(primary_idx);
                String type_name;
                JSONObject number_info = new JSONObject();
                // A custom type with a null or empty label is reported as "Other". Only a
                // non-empty label produces "Custom" plus a "label" field.
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    String label = cursor.getString(label_idx);
                    if (label == null || "".equals(label)) {
                        type_name = "Other";
                    } else {
                        type_name = "Custom";
                        number_info.put("label", label);
                    }
                } else {
                    type_name = Util.getNumberTypeName(type);
                }

                number_info.put("number", number);
                number_info.put("type", type_name);
                if (is_primary) {
                    number_info.put("primary", is_primary);
                }

                JSONArray numbers = contact.getJSONArray("numbers");
                Util.addNumber(number_info, numbers);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds phone numbers from RawContactsEntity rows to contacts already in the map; it never
     * creates a contact. For phone rows, DATA1, DATA2 and DATA3 hold the number, the type and the
     * label.
     */
    private static void queryNumbers(ContentProviderClient client,
            Map<String, JSONObject> contacts) throws RemoteException {
        String[] query_projection = new String[] {
                ContactsContract.RawContactsEntity.CONTACT_ID,
                ContactsContract.RawContactsEntity.IS_SUPER_PRIMARY,
                ContactsContract.RawContactsEntity.DATA1, ContactsContract.RawContactsEntity.DATA2,
                ContactsContract.RawContactsEntity.DATA3,
        };

        Cursor cursor = client.query(ContactsContract.RawContactsEntity.CONTENT_URI,
                query_projection,
                ContactsContract.RawContactsEntity.MIMETYPE + " = \""
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "\"", null, null);
        try {
            final int cid_idx = cursor
                    .getColumnIndex(ContactsContract.RawContactsEntity.CONTACT_ID);
            final int primary_idx = cursor
                    .getColumnIndex(ContactsContract.RawContactsEntity.IS_SUPER_PRIMARY);
            final int data1_idx = cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA1);
            final int type_idx = cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA2);
            final int label_idx = cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA3);
            while (cursor.moveToNext()) {
                String contact_id = "c:" + cursor.getLong(cid_idx);
                // Rows for contact ids not already in the map are ignored.
                JSONObject contact = contacts.get(contact_id);
                if (contact != null) {
                    String number = cursor.getString(data1_idx);
                    if (number == null) {
                        continue;
                    }
                    int type = cursor.getInt(type_idx);

                    boolean is_primary = 0 != cursor.getLong(primary_idx);
                    String type_name;
                    JSONObject number_info = new JSONObject();
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        String label = cursor.getString(label_idx);
                        if (label == null || "".equals(label)) {
                            type_name = "Other";
                        } else {
                            type_name = "Custom";
                            number_info.put("label", label);
                        }
                    } else {
                        type_name = Util.getNumberTypeName(type);
                    }

                    number_info.put("number", number);
                    number_info.put("type", type_name);
                    if (is_primary) {
                        number_info.put("primary", is_primary);
                    }

                    JSONArray numbers = contact.getJSONArray("numbers");
                    Util.addNumber(number_info, numbers);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps each "g:" group id to the set of "c:" contact ids in it. The set collapses repeats when
     * several raw contacts of one contact share a group. Returns an empty map when there are no
     * membership rows.
     */
    private static Map<String, Set<String>> queryGroupMembers(ContentProviderClient client,
            Map<String, JSONObject> contacts) throws RemoteException {
        String[] query_projection = new String[] {
                ContactsContract.RawContactsEntity.CONTACT_ID,
                ContactsContract.RawContactsEntity.DATA1,
        };

        Cursor cursor = client.query(ContactsContract.RawContactsEntity.CONTENT_URI,
                query_projection, ContactsContract.RawContactsEntity.MIMETYPE + " = ?",
                new String[] {
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                }, null);
        Map<String, Set<String>> members = new HashMap<String, Set<String>>();
        try {
            final int cid_idx = cursor
                    .getColumnIndex(ContactsContract.RawContactsEntity.CONTACT_ID);
            final int data1_idx = cursor.getColumnIndex(ContactsContract.RawContactsEntity.DATA1);
            while (cursor.moveToNext()) {
                String contact_id = "c:" + cursor.getLong(cid_idx);
                String group_row_id = "g:" + cursor.getLong(data1_idx);
                Set<String> group_members = members.get(group_row_id);
                if (group_members == null) {
                    group_members = new HashSet<String>();
                    members.put(group_row_id, group_members);
                }
                group_members.add(contact_id);
            }
        } finally {
            cursor.close();
        }

        return members;
    }
}
