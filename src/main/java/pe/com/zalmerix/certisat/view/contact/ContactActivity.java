/*
 * Shows a fixed list of phone numbers, and tapping a row tries to call that number. If CALL_PHONE
 * is not yet granted, the click stores the intent in callIntent and requests the permission.
 * onRequestPermissionsResult then starts that stored intent once the permission is held.
 */
package pe.com.zalmerix.certisat.view.contact;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import pe.com.zalmerix.certisat.R;

public class ContactActivity extends AppCompatActivity {

    /**
     * Pending call intent, kept from a click until the permission result arrives; null when no
     * call is waiting.
     */
    Intent callIntent;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mRecyclerView = findViewById(R.id.contacts_list);
        // The list is built once and never changes size, so the fixed-size hint holds.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Array order is display order, and each row's click dials the number text exactly as
        // written here.
        Contact[] contacts = {
                new Contact("900 000 001", "Claro"),
                new Contact("900 000 002", "Claro"),
                new Contact("900 000 003", "WhatsApp"),
                new Contact("01 0000001", "Fijo 1"),
                new Contact("01 0000002", "Fijo 2"),
                new Contact("01 0000003 ", "Fijo 3"),
                new Contact("0800 00000", "Fijo 4"),
        };
        mAdapter = new ContactListAdapter(contacts);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Rechecks the permission directly instead of reading grantResults or requestCode, so any
        // permission result can release the pending call.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED && callIntent != null) {
            startActivity(callIntent);
            // Cleared so a later permission result does not place the same call again.
            callIntent = null;
        }
    }

    class Contact {
        String phone;
        String description;
        public Contact(String phone, String description) {
            super();
            this.phone = phone;
            this.description = description;
        }
    }

    class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ViewHolder> {
        private Contact[] mDataset;

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView phone;
            TextView description;

            ViewHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.content_contact_item, parent, false));
                phone = itemView.findViewById(R.id.contact_phone_number);
                description = itemView.findViewById(R.id.contact_phone_description);
            }
        }

        ContactListAdapter(Contact[] dataset) {
            mDataset = dataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
            holder.itemView.setOnClickListener(view -> {
                // Takes the number from the clicked row's own TextView, which holds whatever
                // onBindViewHolder last set there.
                TextView phone = view.findViewById(R.id.contact_phone_number);
                String uri = "tel:" + phone.getText();
                // For "tel:900 000 001" there is no '#', so ACTION_CALL places the call directly;
                // a number containing '#' only opens the dialer through ACTION_DIAL.
                boolean isPhoneWithPause = uri.contains("#");
                callIntent = new Intent(isPhoneWithPause ? Intent.ACTION_DIAL : Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(uri));
                int permissionCheck = ContextCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.CALL_PHONE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // The result comes back through onRequestPermissionsResult, which does not
                    // look at the code 1234.
                    ActivityCompat.requestPermissions(ContactActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1234);
                } else {
                    startActivity(callIntent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.phone.setText(mDataset[position].phone);
            holder.description.setText(mDataset[position].description);
        }

        @Override
        public int getItemCount() {
            // The count comes from the array, which holds seven contacts here.
            return mDataset.length;
        }
    }
}
