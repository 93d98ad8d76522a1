/*
 * Binds a list of vehicles to RecyclerView rows showing name, model, address and speed, and
 * reports the tapped vehicle to a Listener. The constructor keeps the caller's list by reference,
 * so changes to it appear only after the usual notify calls on the adapter.
 */
package pe.com.zalmerix.certisat.view.main;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import pe.com.zalmerix.certisat.R;
import pe.com.zalmerix.certisat.domain.Ubicacion;
import pe.com.zalmerix.certisat.domain.Vehiculo;

class VehiculoListAdapter extends RecyclerView.Adapter<VehiculoListAdapter.ViewHolder> {

  private final List<Vehiculo> vehiculos;

  private final Listener listener;

  VehiculoListAdapter(List<Vehiculo> vehiculos, Listener listener) {
    this.vehiculos = vehiculos;
    this.listener = listener;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // The click listener is set once per holder and looks up the position at tap time, so a
    // recycled holder reports the vehicle it currently shows.
    ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
    viewHolder.itemView.setOnClickListener(view -> {
      if (listener == null || vehiculos == null) {
        return;
      }
      // getAdapterPosition returns NO_POSITION (-1) while a layout change is pending; the tap is
      // then ignored.
      int adapterPosition = viewHolder.getAdapterPosition();
      if (adapterPosition == RecyclerView.NO_POSITION) {
        return;
      }
      listener.onVehiculoSelected(vehiculos.get(adapterPosition));
    });
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

    if (vehiculos != null) {

      Vehiculo vehiculo = vehiculos.get(position);

      holder.vehiculoName.setText(vehiculo.getDisplayNombre());
      holder.vehiculoModel.setText(vehiculo.getModelo().getDisplayName());

      Ubicacion ubicacionActual = vehiculo.getUbicacionActual();

      if (ubicacionActual != null) {
        holder.vehiculoAddress.setText(ubicacionActual.getDireccion());
        // Speed is rounded to a whole number in the default locale; for example 42.6 becomes 43
        // km/h.
        holder.vehiculoSpeed.setText(String.format(Locale.getDefault(), "%.0f km/h", ubicacionActual.getVelocidad()));
      } else{
        // Placeholder strings here also replace text left over from the row this holder showed
        // before recycling.
        holder.vehiculoAddress.setText(R.string.no_address);
        holder.vehiculoSpeed.setText(R.string.no_speed);
      }
    }
  }

  @Override
  public int getItemCount() {
    return vehiculos.size();
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    final TextView vehiculoName;

    final TextView vehiculoModel;

    final TextView vehiculoAddress;

    final TextView vehiculoSpeed;

    final ImageView vehiculoIcon;

    ViewHolder(LayoutInflater inflater, ViewGroup parent) {
      super(inflater.inflate(R.layout.fragment_vehiculo_list_item, parent, false));
      vehiculoName = itemView.findViewById(R.id.vehiculo_list_item_name);
      vehiculoModel = itemView.findViewById(R.id.vehiculo_list_item_model);
      vehiculoAddress = itemView.findViewById(R.id.vehiculo_list_item_address);
      vehiculoSpeed = itemView.findViewById(R.id.vehiculo_list_item_speed);
      vehiculoIcon = itemView.findViewById(R.id.vehiculo_list_item_icon);
    }
  }

  /**
   * Implemented by the host to receive the vehicle behind a tapped row.
   */
  interface Listener {
    void onVehiculoSelected(Vehiculo vehiculo);
  }
}
