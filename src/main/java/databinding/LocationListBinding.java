/*
 * Holds the recycler view of the locations screen and the LocationViewModel given to it.
 */
package databinding;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import viewmodels.LocationViewModel;

/**
 * Binding for fragment_location_list, as the data binding generator would write it.
 */
public class LocationListBinding {

    public final View root;
    public final RecyclerView recyclerView;
    private LocationViewModel viewModel;

    private LocationListBinding(View root) {
        this.root = root;
        recyclerView = root.findViewById(R.id.recycler_view);
    }

    public static LocationListBinding bind(View view) {
        return new LocationListBinding(view);
    }

    public View getRoot() {
        return root;
    }

    public LocationViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(LocationViewModel viewModel) {
        // Only stores the view model for getViewModel; no view in this class is updated from it.
        this.viewModel = viewModel;
    }
}
