/*
 * Runs the main screen, with a map fragment, a navigation drawer, a fleet spinner and a bottom
 * sheet listing vehicles, all fed by LiveData from MainViewModel. onCreate builds the views first.
 * setupView registers the fleet and vehicle observers, and onCreate then observes the user, the
 * initial data fetch, the company list and the current company. Picking a fleet or a company calls
 * a view-model method that returns an Rx stream; those subscriptions go into a CompositeDisposable
 * that is cleared on destroy. A loading layout covers the bottom sheet until the first fetch ends
 * or a non-empty vehicle list arrives.
 */
package pe.com.zalmerix.certisat.view.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

import com.google.android.material.navigation.NavigationView;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Collections;
import java.util.List;

import pe.com.zalmerix.certisat.R;
import pe.com.zalmerix.certisat.domain.Empresa;
import pe.com.zalmerix.certisat.domain.Flota;
import pe.com.zalmerix.certisat.domain.Resource;
import pe.com.zalmerix.certisat.domain.Usuario;
import pe.com.zalmerix.certisat.domain.UsuarioFlotas;
import pe.com.zalmerix.certisat.domain.Vehiculo;
import pe.com.zalmerix.certisat.view.BaseViewModel;
import pe.com.zalmerix.certisat.view.contact.ContactActivity;
import pe.com.zalmerix.certisat.view.start.StartActivity;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    /**
     * Starts true, so the options menu stays hidden until a company list with more than one entry
     * arrives.
     */
    private boolean hideEmpresasMenu = true;
    private MainViewModel mainViewModel;
    private ViewPagerBottomSheetBehavior<LinearLayout> bottomSheet;
    private MapFragment fragment;
    private RecyclerView mRecyclerView;
    private Spinner spinner;
    private View loadingLayout, bottomSheetLayout;
    /**
     * firstLoadFinished changes how vehicle updates treat the loader. pauseSpinnerListener
     * swallows the next spinner selection callback, the one expected after updateSpinnerAdapter
     * installs a new adapter.
     */
    private boolean firstLoadFinished = false, pauseSpinnerListener = false;
    /**
     * Holds the fleet and company change subscriptions so they can be dropped together in
     * onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainViewModel = BaseViewModel.get(MainViewModel.class, this);
        setupView();
        mainViewModel.getUsuarioLiveData().observe(
                this,
                this::updateUsuarioView);
        // The returned LiveData reports how the initial data load ended, handled in onDataUpdate.
        mainViewModel.fetchUsuarioData(tick -> Flowable.just(true))
                .observe(
                        this,
                        this::onDataUpdate);
        mainViewModel.getEmpresas().observe(
                this,
                this::updateMenu);
        mainViewModel.getEmpresaActual().observe(
                this,
                this::updateEmpresaActual);
    }

    @Override
    protected void onDestroy() {
        // Disposing here keeps pending completions from showing toasts or resetting the map after
        // the activity is gone.
        disposables.clear();
        super.onDestroy();
    }

    private void onDataUpdate(Resource<Boolean> resource) {
        // Set before the status check so a failed load still lets later empty vehicle updates hide
        // the loader. The list may have been emptied before the load ended, so the loader goes now.
        firstLoadFinished = true;
        hideLoadingIndicator();
        if (Resource.Status.SUCCESS.equals(resource.status)){
            showTaskCompletedMessage();
        }else{
            showErrorHappenedToast(resource.throwable);
        }

    }

    /**
     * A resource without data leaves the previously shown company name in place.
     */
    private void updateEmpresaActual(Resource<Empresa> resource) {
        if (resource.data != null) {
            TextView tv = findViewById(R.id.empresa_selected);
            tv.setText(resource.data.getDescripcion());
        }
    }

    private void setupView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Kept in a field so the vehicle dialog can call showVehiculo on it and a company change
        // can call resetZoom on it.
        this.fragment = MapFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout_content_main, fragment);
        transaction.commit();

        bottomSheet = ViewPagerBottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

        spinner = findViewById(R.id.fleet_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                if (!pauseSpinnerListener) {
                    // The cast holds because updateSpinnerAdapter is the only place that sets this
                    // spinner's adapter. Position 0 yields the all entry, so id -1 is sent to the
                    // view model.
                    FlotaSpinnerAdapter adapter = (FlotaSpinnerAdapter) adapterView.getAdapter();
                    Flota flota = adapter.getFlotaSelected(pos);
                    showUpdatingToast();
                    disposables.add(mainViewModel.onNewFlotaSelected(flota.getId()).subscribe(
                            () -> showTaskCompletedMessage(),
                            e -> showErrorHappenedToast(e)
                    ));
                } else {
                    // The flag covers only one callback, so the next real pick by the user goes
                    // through.
                    pauseSpinnerListener = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Toast.makeText(MainActivity.this, "onNothingSelected", Toast.LENGTH_SHORT).show();
            }
        });

        mainViewModel.getUsuarioFlotasLiveData().observe(
                this,
                this::updateSpinnerAdapter);

        mRecyclerView = findViewById(R.id.vehiculo_list);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadingLayout = findViewById(R.id.loading_layout);
        bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);

        mainViewModel.getVehiculosLiveData().observe(
                this,
                this::onVehiculosUpdate);
    }

    private void updateMenu(Resource<List<Empresa>> resource) {
        Log.e(TAG, "updateMenu: " + resource+"-"+(resource.data != null ? resource.data.size() : null));
        if (resource.data != null) {
            // One company or none hides the menu, and two or more show it. invalidateOptionsMenu
            // makes onCreateOptionsMenu run again with the new flag. Null data leaves the menu as
            // it was.
            hideEmpresasMenu = resource.data.size() <= 1;
            invalidateOptionsMenu();
        }
    }

    private void onVehiculosUpdate(Resource<List<Vehiculo>> resource) {
        TextView bottomSheetCaption = findViewById(R.id.bottom_sheet_caption);
        // Before the first load ends, only a non-empty list hides the loader, so an early empty
        // emission keeps the spinner visible. Once the load has ended, any update hides it,
        // including an empty one.
        if (firstLoadFinished) {
            hideLoadingIndicator();
        } else {
            if (resource.data != null && resource.data.size() != 0) {
                hideLoadingIndicator();
            }
        }
        if (resource.data != null && resource.data.size() != 0) {
            // The count fills the format string; 5 vehicles give the caption with 5 in it.
            String caption = String.format(getString(R.string.displaying_n_vehiculos), resource.data.size());
            bottomSheetCaption.setText(caption);
        } else {
            bottomSheetCaption.setText(R.string.no_vehiculos);
        }
        // The list adapter is rebuilt on every update, whatever the caption branch.
        updateVehiculosRecyclerViewAdapter(resource);
    }


    private void hideLoadingIndicator() {
        loadingLayout.setVisibility(View.GONE);
        bottomSheetLayout.setVisibility(View.VISIBLE);
    }

    private void showLoadingIndicator() {
        loadingLayout.setVisibility(View.VISIBLE);
        bottomSheetLayout.setVisibility(View.GONE);
    }

    private void updateVehiculosRecyclerViewAdapter(Resource<List<Vehiculo>> resource) {
        VehiculoListAdapter adapter = new VehiculoListAdapter(
                resource.data == null ? Collections.emptyList() : resource.data,
                vehiculo -> onVehiculoSelected(vehiculo));
        mRecyclerView.setAdapter(adapter);
    }


    private void showTaskCompletedMessage() {
    }

    private void onVehiculoSelected(Vehiculo vehiculo) {
        // Collapses the sheet, then opens the detail dialog. The dialog's listener forwards to the
        // map fragment's showVehiculo.
        bottomSheet.setState(ViewPagerBottomSheetBehavior.STATE_COLLAPSED);
        VehiculoDetailDialogFragment dialog = VehiculoDetailDialogFragment.newInstance(vehiculo.getId());
        dialog.setListener(fragment::showVehiculo);
        dialog.show(getSupportFragmentManager(), "vehiculo-dialog");
    }

    private void updateSpinnerAdapter(Resource<UsuarioFlotas> resource) {
        List<Flota> flotas = Collections.emptyList();
        // -1 matches the id of the adapter's all entry. With no data, the fleet list is empty, so
        // the title falls back to the all text and the spinner selects position 0.
        Integer idFlotaActual = -1;
        TextView tv = findViewById(R.id.bottom_sheet_title);
        if (resource.data != null) {
            Usuario u = resource.data.getUsuario();
            flotas = resource.data.getFlotas();
            // The user's current fleet decides both the title and the initial spinner position.
            idFlotaActual = u.getIdFlota();
        }
        FlotaSpinnerAdapter adapter = new FlotaSpinnerAdapter(
                this,
                R.layout.fragment_flota_list_spinner_item,
                flotas);
        // Uses getFlota rather than the spinner position, so an id missing from the list shows the
        // all-fleets text.
        tv.setText(adapter.getFlota(idFlotaActual).getDescripcion());
        // Set before the adapter swap, so the selection callback it triggers does not send the
        // restored fleet back to the view model as a new pick.
        pauseSpinnerListener = true;
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(idFlotaActual), false);
    }

    private void updateUsuarioView(Resource<Usuario> resource) {
        if (resource.data != null) {
            TextView tv = findViewById(R.id.nombre_usuario);
            tv.setText(resource.data.getNombreCompleto());
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false leaves the menu undisplayed; updateMenu flips the flag and asks for the
        // menu to be rebuilt.
        if (hideEmpresasMenu) return false;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This item opens the company picker; the chosen id comes back through the dialog
        // listener.
        if (id == R.id.action_settings) {
            final EmpresaListDialogFragment dialog = EmpresaListDialogFragment.newInstance();
            dialog.setListener(
                    empresaId -> onNewEmpresaSelected(empresaId));
            dialog.show(getSupportFragmentManager(), "empresa-dialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onNewEmpresaSelected(int empresaId) {
        showUpdatingToast();
        disposables.add(mainViewModel.onNewEmpresaSelected(empresaId).subscribe(
                () -> {
                    // The map zoom is reset only after the view model finishes switching company;
                    // on error, only the toast is shown.
                    fragment.resetZoom();
                    showTaskCompletedMessage();
                },
                e -> this.showErrorHappenedToast(e)));
    }

    private void showUpdatingToast() {
        Toast.makeText(this, R.string.updating, Toast.LENGTH_SHORT).show();
    }

    private void showErrorHappenedToast(Throwable e) {
        Toast.makeText(this, R.string.error_happened, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_logout) {
            confirmLogout();
        } else if (item.getItemId() == R.id.nav_contacts) {
            goToContactActivity();
        }

        // The drawer closes after any item, including ones that are not matched above.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Salir")
                .setMessage("Esta seguro que desea salir?")
                .setPositiveButton("Si", (dialog, which) ->
                        mainViewModel.onUsuarioLoggedOut().subscribe(
                                MainActivity.this::goToLoginActivity,
                                e -> MainActivity.this.showErrorHappenedToast(e))
                )
                .setNegativeButton("No", null)
                .show();
    }

    void goToLoginActivity() {
        startActivity(new Intent(this, StartActivity.class));
        // Finishing removes this screen from the back stack, so pressing back on the start screen
        // does not return here.
        finish();
    }

    private void goToContactActivity() {
        startActivity(new Intent(this, ContactActivity.class));
    }
}
