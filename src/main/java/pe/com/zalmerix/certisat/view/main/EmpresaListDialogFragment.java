/*
 * Shows the company list from the shared MainViewModel as a bottom-sheet list; tapping a row
 * reports that company's id to a registered listener and closes the sheet. The view model is
 * obtained in onCreateView so that onViewCreated can observe its company LiveData. Each emission
 * replaces the adapter with a new one built from the resource data, or from an empty list when the
 * data is null. The caller sets the listener after creating the fragment, and it is cleared on
 * detach.
 */
package pe.com.zalmerix.certisat.view.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleRegistryOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Collections;
import java.util.List;

import pe.com.zalmerix.certisat.R;
import pe.com.zalmerix.certisat.domain.Empresa;
import pe.com.zalmerix.certisat.domain.Resource;
import pe.com.zalmerix.certisat.view.BaseViewModel;

public class EmpresaListDialogFragment extends BottomSheetDialogFragment implements LifecycleRegistryOwner {
    public static EmpresaListDialogFragment newInstance() {
        EmpresaListDialogFragment fragment = new EmpresaListDialogFragment();
        return fragment;
    }

    private Listener mListener;
    private MainViewModel mainViewModel;
    private RecyclerView recyclerView;

    public EmpresaListDialogFragment() {
    }

    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fetched here because onCreateView runs before onViewCreated, so the observer registered
        // there always finds a non-null view model.
        mainViewModel = BaseViewModel.get(MainViewModel.class, getActivity());
        return inflater.inflate(R.layout.fragment_empresa_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.empresa_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Bound to the view lifecycle owner, so updates stop once the view is destroyed and never
        // reach a recyclerView from an old view.
        mainViewModel.getEmpresas().observe(getViewLifecycleOwner(), this::updateRecyclerViewAdapter);
    }

    private void updateRecyclerViewAdapter(Resource<List<Empresa>> resource) {
        // A fresh adapter is built on every emission; a resource without data, such as one still
        // loading or failed, shows an empty list.
        recyclerView.setAdapter(new EmpresaAdapter(resource.data == null ? Collections.emptyList() : resource.data));
    }

    @Override
    public void onDetach() {
        // Taps after detach then hit the null check in the click handler and do nothing.
        mListener = null;
        super.onDetach();
    }

    @Override
    public LifecycleRegistry getLifecycle() {
        return (LifecycleRegistry) super.getLifecycle();
    }

    public interface Listener {
        void onEmpresaClicked(int idEmpresa);
    }


    /**
     * Holds the list it was built with; it is replaced whole rather than changed in place.
     */
    private class EmpresaAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final List<Empresa> empresas;

        EmpresaAdapter(List<Empresa> empresas) {
            this.empresas = empresas;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
            // The click handler is attached once per holder at creation, so the company is looked
            // up by position at tap time rather than at bind time.
            holder.text.setOnClickListener(view -> {
                if (mListener == null || empresas == null) return;
                int pos = holder.getAdapterPosition();
                // The id comes from the current position; a holder whose position is no longer
                // valid ignores the tap.
                if (pos == RecyclerView.NO_POSITION) return;
                mListener.onEmpresaClicked(empresas.get(pos).getId());
                // Closing the sheet after reporting means only one company is picked per showing.
                dismiss();
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            if (empresas != null)
                holder.text.setText(empresas.get(position).getDescripcion());
        }

        @Override
        public int getItemCount() {
            return empresas == null ? 0 : empresas.size();
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_empresa_list_dialog_item, parent, false));
            text = itemView.findViewById(R.id.text);
        }
    }
}
