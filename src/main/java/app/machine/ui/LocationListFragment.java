/*
 * Shows the user's saved locations in a list, lets the user remove one by swiping and confirming,
 * and opens a tapped location either straight into its single room or into a room list. On every
 * resume the adapter is rebuilt from Constants.getLocations(), and the user session is then
 * fetched through the view model; when that fetch ends, in success or error, the list is rebuilt
 * again. Tapping a row fetches the location's organization, which leads to openLocation on success
 * and pops the back stack on error. Constants holds the shared state read and written here: the
 * locations, the selected and pending location ids, the user id and the session.
 */
package app.machine.ui;

import viewmodels.LocationViewModel;

import dialogs.AlertDialogFragment;
import dialogs.LoadingDialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrotro.app.activities.MainActivity;
import com.telrotro.app.models.GeoBoundary;
import com.telrotro.app.models.Organization;
import com.telrotro.app.models.Room;
import com.telrotro.app.models.User;
import com.telrotro.app.pojo.LocationItem;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import com.telrotro.app.Constants;
import app.R;

import adapters.LocationAdapter;

import com.telrotro.app.api.Resource;

import databinding.LocationListBinding;

import utils.Utils;

public class LocationListFragment extends Fragment {

    private LocationListBinding binding;
    private LocationViewModel viewModel;
    /**
     * Replaced by a new instance on every refreshList, so the swipe callbacks read this field at
     * call time rather than holding their own adapter.
     */
    private LocationAdapter adapter;

    /**
     * Attached to each new adapter in refreshList, so taps keep working after the list is rebuilt.
     */
    private LocationAdapter.Listener adapterListener = new LocationAdapter.Listener() {
        @Override
        public void onAddClicked() {
            // Requires the host to be MainActivity; getActivity() is null once the fragment is
            // detached, and then the tap does nothing.
            MainActivity activity = (MainActivity) getActivity();
            if ( activity != null ) {
                activity.showFragment(AddLocationFragment.newInstance(), true, "AddLocation", true);
            }
        }

        @Override
        public void onLocationClicked(int index, String locationId) {
            // Only the id is used; loadGeoBoundary ignores a null or empty id.
            loadGeoBoundary(locationId);
        }
    };

    private void setupSwipeToDelete() {
        // Drag flags of 0 turn off drag reordering, and both horizontal directions start a swipe.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback( 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder viewHolder1) {
                // Returning false refuses every move, so rows keep their order.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction ) {
                // The position is captured before the dialog opens, so confirm and cancel act on
                // the same row. RecyclerView.NO_POSITION is -1, so it also fails the check below.
                final int position = viewHolder.getAdapterPosition();
                // Note: the item at position 0 cannot be removed
                if ( position > 0 ) {
                    FragmentActivity activity = getActivity();
                    if ( activity != null ) {
                        // Confirm removes the location. Cancel rebinds the row so the swiped-away
                        // view returns to its place.
                        AlertDialogFragment.newConfirmInstance(
                                getString(R.string.remove_facility),
                                getString(R.string.remove_facility_msg),
                                getString(android.R.string.ok),
                                getString(android.R.string.cancel),
                                false)
                                .setOnConfirm(() -> removeItem(viewHolder, position))
                                .setOnCancel(() -> refreshItem(position))
                                .show(activity.getSupportFragmentManager(), "REMOVE_FACILITY");
                    }
                }
            }

            private void refreshItem(int position) {
                // notifyItemChanged makes RecyclerView rebind the row, which undoes the swipe
                // offset left by ItemTouchHelper.
                adapter.notifyItemChanged(position);
            }

            private void removeItem(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
                // The cast expects the row view's tag to hold the location id as a String.
                String id = (String) viewHolder.itemView.getTag();

                String selectedLocationId = Constants.getSelectedLocationId(getContext());
                // If the removed location was the selected one, the selection is cleared so
                // nothing keeps pointing at a location that no longer exists.
                if ((selectedLocationId != null && !TextUtils.isEmpty(selectedLocationId)) && (selectedLocationId.equals(id))) {
                    Constants.setSelectedLocationId(getContext(), null);
                }

                // Note: remove the location locally
                if (Constants.hasLocation(id)) {
                    // The list is changed locally first and the adapter gets the new list before
                    // notifyItemRemoved, so the animation matches the data. If the id is not known
                    // locally, nothing is removed and no request is sent.
                    Constants.removeLocation(id);
                    adapter.setLocations(Constants.getLocations());
                    adapter.notifyItemRemoved(position);

                    // The server request runs after the local removal. onRemoveFinished does
                    // nothing with the result, so the local removal stands whatever the reply is.
                    viewModel.removeLocation(id, Constants.getUserId(getActivity())).observe(LocationListFragment.this, this::onRemoveFinished);
                }
            }

            private void onRemoveFinished(Resource resourceResult) {
            }

            // Note: the item at position 0 is neither swiped nor drawn as swiped
            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // For position 0 or NO_POSITION nothing is drawn and super is not called, so that
                // row is not moved on screen either.
                if (viewHolder.getAdapterPosition() > 0) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View itemView = viewHolder.itemView;
                        Paint paint = new Paint();
                        // Opaque red background behind the swiped row.
                        paint.setARGB(255, 255, 0, 0);

                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_delete);
                        // A positive dX is a swipe to the right, so the red area and icon sit at
                        // the left edge. The icon is inset 16dp and centred vertically: for a row
                        // from top 100 to bottom 260 and a 48px bitmap, y = 100 + (160 - 48) / 2 =
                        // 156.
                        if (dX > 0) {
                            canvas.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), paint);
                            canvas.drawBitmap(bitmap, itemView.getLeft() + Utils.dpToPx(getResources(), 16), itemView.getTop() + ((float)itemView.getBottom() - itemView.getTop() - bitmap.getHeight()) / 2, paint);
                        } else {
                            // A negative dX is a swipe to the left: the red area spans from right
                            // + dX to the right edge, and the icon ends 16dp before that edge.
                            canvas.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), paint);
                            canvas.drawBitmap(bitmap, itemView.getRight() - Utils.dpToPx(getResources(), 16) - bitmap.getWidth(), itemView.getTop() + ((float)itemView.getBottom() - itemView.getTop() - bitmap.getHeight()) / 2, paint);
                        }
                    }
                    // super translates the row by dX, which uncovers the red area drawn behind it.
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        // Binds the swipe handling to this list; it runs from onCreateView after the layout
        // manager is set.
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);
    }

    private void observeLocationStatus() {
        // Looks up the session by the stored user id. Its result drives onRoomsResult, which
        // rebuilds the list.
        viewModel.getUserSession(Constants.getUserId( getContext() )).observe(this, this::onRoomsResult);
    }

    public static LocationListFragment newInstance(String geoBoundaryId) {
        LocationListFragment fragment = new LocationListFragment();
        Bundle bundle = new Bundle();
        // onCreateView reads this key back and clears the arguments afterwards.
        bundle.putString("LINK_GEO_BOUNDARY_ID", geoBoundaryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * geoBoundaryId comes in through the observer lambda because the Resource does not carry it.
     * On error the message goes to stderr and Sentry, and the back stack is popped, leaving this
     * screen.
     */
    private void onGeoBoundaryResult( String geoBoundaryId, Resource resourceResult ) {
        if (resourceResult == null) {
            return;
        }
        switch (resourceResult.status) {
            case LOADING:
                LoadingDialog.showLoading( getContext(), R.string.loading_facilities );
                break;
            case SUCCESS:
                LoadingDialog.dismissAll();
                // The data is cast to Organization; openLocation sends a null organization to the
                // room list.
                openLocation(geoBoundaryId, (Organization) resourceResult.data );
                break;
            case ERROR:
                LoadingDialog.dismissAll();
                System.err.println(resourceResult.message);
                Sentry.captureMessage("getGeoBoundary(" + geoBoundaryId + "):" + resourceResult.message);
                FragmentActivity activity = getActivity();
                if ( activity != null ) {
                    activity.getSupportFragmentManager().popBackStack();
                }
                break;
        }
    }

    /**
     * Success and error both dismiss the loader and rebuild the list. On success the session is
     * stored before refreshList reads Constants.
     */
    private void onRoomsResult(Resource resourceResult) {
        if (resourceResult == null) {
            return;
        }
        switch (resourceResult.status) {
            case LOADING:
                LoadingDialog.showLoading( getContext(), R.string.loading_facilities );
                break;
            case SUCCESS:
                LoadingDialog.dismissAll();
                User user = (User) resourceResult.data;
                if ( user != null ) {
                    Constants.setUserSession( user );
                }

                refreshList();
                break;
            case ERROR:
                LoadingDialog.dismissAll();

                // On error the list is still rebuilt from whatever Constants already holds.
                refreshList();
                break;
        }
    }

    private void refreshList() {
        final ArrayList<LocationItem> locationList = Constants.getLocations();
        // The view model gets the count from the same list the adapter shows.
        viewModel.setLocationCount( locationList.size() );

        // A fresh adapter is created each time instead of updating the old one, and the listener
        // is set on it once it is attached.
        adapter = new LocationAdapter(locationList);
        binding.recyclerView.setAdapter(adapter);

        adapter.setListener(adapterListener);
    }

    private void loadGeoBoundary(String locationId) {
        // A null or empty id is ignored, so no request or dialog starts.
        if ((locationId == null) || (locationId.isEmpty())) {
            return;
        }

        // Observed with the fragment as lifecycle owner; the lambda keeps the id for
        // onGeoBoundaryResult.
        viewModel.getGeoBoundary(locationId).observe(this, resourceResult -> onGeoBoundaryResult(locationId, resourceResult));
    }

    private void openLocation(String locationId, Organization organization) {
        // Without an organization or an id, the location goes to the room list. locationId can be
        // empty here, and then the empty id is stored and passed on.
        if ((organization == null) || TextUtils.isEmpty(locationId)) {
            parentActivityLoadLocation(locationId);
            return;
        }

        // Note: if the location has exactly one room, open that room directly
        GeoBoundary locationDetails = Constants.getLocation(locationId);
        MainActivity activity = (MainActivity) getActivity();
        // Returns before anything is opened if the fragment is detached.
        if ( activity == null ) {
            return;
        }

        // Dereferenced without a null check, so the id must be one Constants already knows.
        List<Room> rooms = locationDetails.getRooms();
        // Only a location with exactly one room skips the room list: 0 or 3 rooms, or a null list,
        // go to RoomListFragment.
        if ((rooms == null) || (rooms.size() != 1)) {
            parentActivityLoadLocation(locationId );
            return;
        }

        // With exactly one room, index 0 is that room.
        openRoom(activity, locationId, rooms.get(0));
    }

    /**
     * Opens a room of the location, as the room list does too: an expired subscription is only
     * reported.
     */
    static void openRoom(MainActivity activity, String locationId, Room room) {
        // Note: check for an expired subscription and if so report
        if (room.subscriptionExpired()) {
            // When the subscription has expired, the user sees an alert, the session is cleared,
            // and no room opens. The selected location id is left as it was.
            AlertDialogFragment.newInstance(activity.getString(R.string.missing_subscription), activity.getString(R.string.contact_sales_rep), activity.getString(android.R.string.ok))
                    .show(activity.getSupportFragmentManager(), "LOCATION_ALERT");

            Constants.clearSession();
            return;
        }

        // Note: immediately open the one and only room available
        Constants.setSelectedLocationId(activity, locationId);
        // The back-stack tag is built from the room name, for example "Room:" plus "Lobby" gives
        // "Room:Lobby".
        activity.showRoom(locationId, room, true, "Room:" + room.getRoomName(), true);
    }

    private void parentActivityLoadLocation(String locationId) {
        MainActivity activity = (MainActivity) getActivity();
        if ( activity != null ) {
            // The selected id is stored before the room list is shown.
            Constants.setSelectedLocationId(activity, locationId);
            Fragment fragment = RoomListFragment.newInstance(locationId);
            activity.showFragment(fragment, true, "RoomList", true);
        }
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; data goes in
     * through newInstance arguments.
     */
    public LocationListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);
        // The ViewModel is scoped to this fragment and is bound into the layout below.
        viewModel = ViewModelProviders.of(this).get(LocationViewModel.class);
        binding = LocationListBinding.bind(view);
        binding.setViewModel(viewModel);

        String addLocationId = null;
        Bundle arguments = getArguments();
        if ( arguments != null ) {
            // A missing key gives "", which TextUtils.isEmpty treats as nothing to load.
            addLocationId = arguments.getString("LINK_GEO_BOUNDARY_ID", "");
            // Clearing the arguments stops a recreated fragment from loading the same location
            // again.
            arguments.clear();
        }

        binding.recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        binding.recyclerView.setLayoutManager(linearLayoutManager);
        // The list background is set in code, from the app_bg colour resource.
        binding.recyclerView.setBackgroundColor(getResources().getColor(R.color.app_bg));

        // Note: install swipe to delete
        setupSwipeToDelete();

        MainActivity activity = (MainActivity) getActivity();
        if ( activity != null ) {
            activity.setTitle(R.string.facilities);

            // A linked location opens only while the fragment is attached to MainActivity.
            if (!TextUtils.isEmpty(addLocationId)) {
                loadGeoBoundary(addLocationId);
            }
        }

        // The pending location id is cleared each time this view is created.
        Constants.setPendingLocationId(null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cached list shows at once; observeLocationStatus then rebuilds it after the session
        // fetch.
        refreshList();
        observeLocationStatus();
    }
}
