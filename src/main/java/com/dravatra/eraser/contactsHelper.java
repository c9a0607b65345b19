/*
 * Keeps a shared list of contact display names the app already knows, turns newly seen contacts
 * into "name;number.contact" paths for MyContentObserver.contactDater, and deletes or opens
 * contacts on request. contactsInited is read and changed only while holding contactListLock.
 * InitContactsList fills it from the phone table, onNewContact and manualContactAddition add to
 * it, and removeUnwrittenContacts drops names that no longer have a phone row. deleteContactByName
 * finds the contact by number and exact display name, deletes its raw contacts in one batch,
 * removes the name from the list, and asks a running main activity to refresh on the UI thread.
 */
package com.dravatra.eraser;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class contactsHelper {
    /**
     * Distinct display names seen so far. InitContactsList swaps in a whole new list, so code must
     * reach it through this field while holding the lock, not keep a copy of the reference.
     */
    public static ArrayList<String> contactsInited = new ArrayList<String>();
    /**
     * When false, onNewContact records nothing but still prunes the list.
     */
    public static boolean isObserving = true;
    public static ReentrantLock contactListLock = new ReentrantLock();

    public static void onNewContact(Context contxt){
        ContentResolver cr = contxt.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            // The last row in the provider's default order is taken to be the contact that was
            // just added.
            cur.moveToLast();
            String contact_id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            // Contacts without a phone number are skipped entirely, including the pruning step
            // below.
            if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id}, null);
                if(pCur != null) {
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if(phoneNo!=null) {
                            if (phoneNo.length() > 0) {
                                // Only spaces are stripped, so "050 123 4567" becomes "0501234567"
                                // while dashes or brackets stay.
                                phoneNo = phoneNo.replace(" ", "");
                            }
                        }
                        String userName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        // A contact with two numbers gives one record: the first row adds the
                        // name, so the second row's name is no longer new.
                        if(isNewContact(userName) && isObserving){
                            // For example, a contact named Name with number 0501234567 becomes
                            // "Name;0501234567.contact".
                            MyContentObserver.contactDater.addPath(userName + ";" + phoneNo + ".contact");
                            addNewContactToList(userName);
                        }
                        // Runs once for each phone row, and each run queries the whole phone table
                        // again.
                        removeUnwrittenContacts(contxt.getContentResolver());
                    }

                    pCur.close();
                }
            }
        }
        // Closed whether or not the query found a row.
        if (cur != null) {
            cur.close();
        }
    }
    public static void deleteContactByName(Context context, DatedRecord deleteRecord){
        ContentResolver cr = context.getContentResolver();
        deleteContact(cr,deleteRecord.contactNumber,deleteRecord.fileName);
        removeContactFromList(deleteRecord.fileName);
        // The activity is captured now, and is_running is checked again inside the Runnable
        // because the activity may stop before the UI thread runs it.
        navBarActivity re = navBarActivity.mainActivity;
        if(navBarActivity.mainActivity !=null) {
            if (navBarActivity.mainActivity.is_running) {
                FileSystemObserverService.runOnUI(new Runnable() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    public void run() {
                        if (re != null) {
                            if (navBarActivity.mainActivity.is_running) {
                                navBarActivity.shouldUpdate = true;
                                re.onResume();
                            }
                        }
                    }
                });
            }
        }
    }
    /**
     * The selection targets RawContacts by aggregate contact_id, so every raw contact joined into
     * that contact is deleted.
     */
    public static void deleteContact(ContentResolver contentResolver,String phone, String name) {
        ArrayList<ContentProviderOperation> ops = new ArrayList();
        String where = "contact_id=?";
        String[] params = new String[]{String.valueOf(getContactID(contentResolver,phone,name))};
        ops.add(ContentProviderOperation
                .newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(where, params)
                .build());
        try {
            // A failed batch is only printed, so callers go on to drop the name and its record as
            // if the delete worked.
            contentResolver.applyBatch( ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Phone lookup can return several contacts for one number. The first whose display name equals
     * name exactly wins. If none match, or any exception occurs (such as a null cursor), the
     * result is -1.
     */
    private static long getContactID(ContentResolver contentResolver,String phone, String name) {
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(contactUri, projection, null, null, null);
            while (cursor.moveToNext()) {
                int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                String contact = cursor.getString(nameFieldColumnIndex);
                if(contact.equals(name)){
                    return cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
    /**
     * Builds the set of names that still have phone rows, then removes list entries that are
     * absent from it.
     */
    private static void removeUnwrittenContacts(ContentResolver contentResolver){
        Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        ArrayList<String> existingContacts = new ArrayList<String>();
        ArrayList<String> contactsToRemove = new ArrayList<String>();
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if(existingContacts.indexOf(name)==-1) {
                existingContacts.add(name);
            }
        }
        phones.close();
        // The lock is taken only after the cursor is closed, so the provider query runs without
        // blocking other list users.
        contactListLock.lock();
        for(String userName : contactsInited){
            if(existingContacts.indexOf(userName)==-1){
                contactsToRemove.add(userName);
            }
        }
        // Removal is done in a second pass because removing inside the for-each above would throw
        // ConcurrentModificationException.
        for(String userName : contactsToRemove){
            contactsInited.remove(userName);
        }

        contactListLock.unlock();
    }
    /**
     * There is no duplicate check here. onNewContact checks isNewContact first, but
     * manualContactAddition does not.
     */
    private static void addNewContactToList(String userName){
        contactListLock.lock();
        contactsInited.add(userName);
        contactListLock.unlock();
    }

    /**
     * Returns distinct names in query order. Only contacts with at least one phone row appear.
     */
    private static ArrayList<String> readAllContacts(ContentResolver contentResolver){
        ArrayList<String> contactReturner = new ArrayList<String>();
        Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if(contactReturner.indexOf(name)==-1) {
                contactReturner.add(name);
            }
        }
        phones.close();

        return contactReturner;
    }

    private static void removeContactFromList(String userName){
        contactListLock.lock();
        // remove(Object) drops only the first occurrence, so a name added twice stays listed once.
        if(contactsInited.indexOf(userName)!=-1) {
            contactsInited.remove(userName);
        }
        contactListLock.unlock();
    }
    public static void InitContactsList(ContentResolver contentResolver){
        contactListLock.lock();
        // Released even when the contacts can't be read, so a later start can read them.
        try {
            // The reference is replaced under the lock, so lock holders see either the old list or
            // the new one, never a partly built one.
            contactsInited = readAllContacts(contentResolver);
        } finally {
            contactListLock.unlock();
        }
    }
    /**
     * The comparison is exact and case-sensitive, so "name" and "Name" count as different
     * contacts. The lock is released on both the early and the final return.
     */
    public static boolean isNewContact(String userName){
        contactListLock.lock();
        for(String user : contactsInited){
            if(user.equals(userName)){
                contactListLock.unlock();
                return false;
            }
        }
        contactListLock.unlock();

        return true;
    }
    public static void manualContactAddition(Uri contactUri,ContentResolver contentResolver) {
        // Only the first row of the given URI and the first phone row are used.
        Cursor cursor = contentResolver.query(contactUri, null, null, null, null);
        cursor.moveToFirst();
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        Cursor cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

        // With no phone row the number stays empty, giving a path such as "Name;.contact".
        String phoneNumber = "";

        if (cursorPhone.moveToFirst()) {
            phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }

        // Set before addPath so that call sees the flag.
        MyContentObserver.contactDater.shouldSkip = true;
        MyContentObserver.contactDater.addPath(name + ";" + phoneNumber + ".contact");
        // Added without an isNewContact check, so a name already in the list is added again.
        addNewContactToList(name);
        cursorPhone.close();
        cursor.close();
    }
    public static void openContact(Context context, String phoneNumber){
        ContentResolver contentResolver = context.getContentResolver();
        // The number is URI-encoded because it is appended as a path segment of the lookup URI.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] { ContactsContract.PhoneLookup._ID };
        Cursor cursor =
                contentResolver.query(
                        contactUri,       //   Uri
                        projection,       //   String[]
                        null,                //   String
                        null,                //   String[]
                        null);                //   String
        if(cursor != null && cursor.moveToNext()) {
            // Column 0 is _ID because the projection holds only that column. Only the first match
            // is opened, and no match opens nothing.
            Long contactGotId = cursor
                    .getLong(0);                //Get the id

            //  Create the Intent for opening the Contacts DB
            // Get the Content Uri
            Intent contactEditorIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactGotId));
            contactEditorIntent.setData(uri);
            context.startActivity(contactEditorIntent);
        }
        // Closed whether or not a contact matched.
        if (cursor != null) {
            cursor.close();
        }
    }
}
