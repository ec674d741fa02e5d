/*
 * Queries the contacts data table once in onCreate, builds one display string per phone or e-mail
 * row into mEntries, and shows them in a multiple-choice list. The Done button collects the ticked
 * positions and returns them with RESULT_OK. Those positions index mEntries directly, because the
 * adapter shows that same list.
 */
package com.welvinor.slauncher.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvinor.slauncher.R;

import java.util.ArrayList;

/**
 * Contact picker for FriendsInviteView: lists every phone number and e-mail address of the phone's
 * contacts, lets the user tick several and returns them as the extra "contacts", entries
 * "Name/number-or-address".
 */
public class ContactsListActivity extends Activity implements View.OnClickListener {
    private final ArrayList<String> mEntries = new ArrayList<String>();
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sgame_contacts_list);

        // Only phone and e-mail rows are read, sorted by display name, so rows with the same name
        // sit together.
        Cursor c = getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1 },
                Data.MIMETYPE + " IN (?, ?)", new String[] { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE },
                Data.DISPLAY_NAME);
        // A null cursor leaves the list empty; the picker still opens, and Done returns an empty
        // list.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String address = c.getString(2);
                    // Rows without a number or address are skipped.
                    if (address == null)
                        continue;
                    // Phone numbers keep only '+' and digits, so "+1 (555) 010-2000" becomes
                    // "+15550102000". E-mail addresses are kept as stored.
                    if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(1)))
                        address = address.replaceAll("[^+0-9]", "");
                    // The invite view splits entries at ',' and cuts at '/' and ']': keep those out of names.
                    String name = c.getString(0) == null ? "" : c.getString(0).replaceAll("[,/\\[\\]]", " ");
                    // Example: the name "A, B/C" with that number gives "A  B C/+15550102000".
                    mEntries.add(name + "/" + address);
                }
            } finally {
                c.close();
            }
        }

        mList = (ListView) findViewById(R.id.listContacts);
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mEntries));
        findViewById(R.id.btnContactsDone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> picked = new ArrayList<String>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        // Loops over the entries rather than the sparse array; unticked positions read as false.
        for (int i = 0; i < mEntries.size(); i++) {
            if (checked.get(i))
                picked.add(mEntries.get(i));
        }
        // Only ticked entries are returned, and an empty list still comes back with RESULT_OK.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("contacts", picked));
        finish();
    }
}
