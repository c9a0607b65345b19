/*
 * Keeps contacts in an in-memory list with ids from 1 upward. Queries filter by URI id, a
 * contact_id selection or digits-only phone lookup.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which is part of the
 * phone and which Robolectric lacks. The start and the tests register it; the app's manifest never
 * does. It keeps contacts in memory, one number each, and answers the contacts, phones, phone
 * lookup and raw contacts addresses the app uses. Inserts and deletes notify Contacts.CONTENT_URI.
 */
public class ContactsStandInProvider extends ContentProvider {
    private static final Pattern CONTACT_ID_SELECTION = Pattern.compile("contact_id\\s*=\\s*(\\?|\\d+)");

    private static class Contact {
        long id;
        String name;
        String number;
    }

    private final List<Contact> contacts = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Adds a contact from display_name and the phone number (data1), as the contacts app would.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Contact contact = new Contact();
        contact.id = nextId++;
        contact.name = values.getAsString(ContactsContract.Contacts.DISPLAY_NAME);
        contact.number = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        contacts.add(contact);
        notifyContactsChanged();
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        Long contactId = null;
        if (table.equals("contacts") && uri.getPathSegments().size() > 1) {
            contactId = ContentUris.parseId(uri);
        } else if (selection != null) {
            contactId = selectedContactId(selection, selectionArgs);
        }
        String lookupNumber = table.equals("phone_lookup") ? digits(uri.getLastPathSegment()) : null;
        String[] columns = table.equals("data")
                ? new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME}
                : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
        for (Contact contact : contacts) {
            if (contactId != null && contact.id != contactId) continue;
            if (lookupNumber != null && !digits(contact.number).equals(lookupNumber)) continue;
            if (table.equals("data") && contact.number == null) continue;
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(ContactsContract.Contacts._ID, contact.id);
            row.add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contact.id);
            row.add(ContactsContract.Contacts.DISPLAY_NAME, contact.name);
            row.add(ContactsContract.Contacts.HAS_PHONE_NUMBER, contact.number == null ? "0" : "1");
            row.add(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.number);
        }
        return cursor;
    }

    /**
     * Deletes the contacts a "contact_id=?" selection names, or every contact without a selection.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Long contactId = selection == null ? null : selectedContactId(selection, selectionArgs);
        int before = contacts.size();
        for (int i = contacts.size() - 1; i >= 0; i--) {
            if (selection == null || (contactId != null && contacts.get(i).id == contactId)) contacts.remove(i);
        }
        notifyContactsChanged();
        return before - contacts.size();
    }

    /**
     * Always returns 0 and changes nothing, whereas the phone's contacts provider applies updates.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns null for every URI, whereas the phone's contacts provider reports MIME types for its
     * contact URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static Long selectedContactId(String selection, String[] selectionArgs) {
        Matcher matcher = CONTACT_ID_SELECTION.matcher(selection);
        if (!matcher.find()) return null;
        return Long.parseLong(matcher.group(1).equals("?") ? selectionArgs[0] : matcher.group(1));
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9+]", "");
    }

    private void notifyContactsChanged() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
