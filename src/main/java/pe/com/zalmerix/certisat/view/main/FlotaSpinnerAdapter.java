/*
 * Backs the fleet spinner with an extra leading "all fleets" entry whose id is -1, placed ahead of
 * the given fleets. Spinner position p maps to list index p - 1, and position 0 is the all entry.
 * Lookups by id fall back to that entry when no fleet matches.
 */
package pe.com.zalmerix.certisat.view.main;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import pe.com.zalmerix.certisat.R;
import pe.com.zalmerix.certisat.domain.Flota;

class FlotaSpinnerAdapter extends ArrayAdapter<String> {
    private final List<Flota> flotas;
    private final Flota all;

    FlotaSpinnerAdapter(Context context, int resource, List<Flota> flotas) {
        super(context, resource);
        this.flotas = flotas;
        all = new Flota(-1, context.getString(R.string.all_flotas));
    }

    @Override
    public int getCount() {
        // One row more than the fleet list, for the all entry; 3 fleets give 4 rows.
        return flotas.size() + 1;
    }

    @Override
    public String getItem(int position) {
        Flota flota = position == 0 ? all : flotas.get(position - 1);
        return flota.getDescripcion();
    }

    Flota getFlotaSelected(int position) {
        return (position == 0) ? all : flotas.get(position - 1);
    }

    int getPosition(Integer flotaId){
        for (int i = 0; i < flotas.size(); i++) {
            if (flotas.get(i).getId().equals(flotaId)){
                // Shifted by one for the leading entry: the fleet at index 2 sits at spinner
                // position 3. An id with no match gives 0, the all entry.
                return i+1;
            }
        }
        return 0;
    }

    Flota getFlota(Integer flotaId){
        for (Flota f : flotas){
            if (f.getId().equals(flotaId)) return f;
        }
        return all;
    }
}
