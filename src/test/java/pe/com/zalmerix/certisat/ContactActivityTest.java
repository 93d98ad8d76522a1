/*
 * Checks the contacts screen under Robolectric: its list holds seven numbers, tapping one first
 * asks for the call permission, and once that is granted a call intent for the tapped number is
 * started. The screen is launched and laid out with AppTest helpers, and the started intent is
 * polled for with waitFor.
 */
package pe.com.zalmerix.certisat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import pe.com.zalmerix.certisat.view.contact.ContactActivity;

public class ContactActivityTest extends AppTest {

    @Test
    public void listsNumbersAndCallsTheTappedOneOncePermitted() {
        ContactActivity contacts = launch(ContactActivity.class);
        RecyclerView list = contacts.findViewById(R.id.contacts_list);
        assertEquals(7, list.getAdapter().getItemCount());
        // Children exist only after layout; getChildAt would otherwise return null.
        layOut(list);
        // Child 2 is the third row, the WhatsApp entry.
        View whatsapp = list.getChildAt(2);
        assertEquals("WhatsApp", ((TextView) whatsapp.findViewById(R.id.contact_phone_description)).getText().toString());
        whatsapp.performClick();
        // The tap asks for CALL_PHONE before any call is started.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(contacts).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is made in the shadow and then reported to the activity, grant result 0 being
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contacts.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        // A one-element array lets the lambda keep the intent it found, as a lambda cannot assign
        // a local.
        Intent[] call = new Intent[1];
        waitFor(() -> (call[0] = shadowOf(contacts).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(call[0].getAction()));
        // The dialed number is the tapped row's, with its spaces kept in the tel: URI.
        assertEquals("tel:900 000 003", call[0].getData().toString());
    }
}
