package com.qualeno.app.store;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.lifx.beta.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Reveals the header and then adds items one at a time with an animation. After that, scrolling
 * fades the header out and swaps in the opaque fake action bar.
 */
public class InventoryListFragment extends ListFragment implements Handler.Callback, AbsListView.OnScrollListener {
    /** Provides access to the inventory items we wish to show */
    public interface Callback {
        /** A list of inventory items */
        public List<InventoryItem> getItems();
    }

    /** Empty callback */
    private static final Callback EMPTY_CALLBACK = new Callback() {
        @Override
        public final List<InventoryItem> getItems() {
            return Collections.emptyList();
        }
    };

    /** Provides the list of items to show */
    private Callback callback = EMPTY_CALLBACK;

    /** Handles our delayed callbacks nicely */
    private final Handler handler = new Handler(this);

    /** The current header view */
    private View headerView;

    /** A list of items in the process of appearing */
    private Queue<InventoryItem> pendingItems;

    /** The text that appears on top */
    @InjectView(R.id.title) TextView title;

    /** The small text that shows explanatory details */
    @InjectView(R.id.subtitle) TextView subtitle;

    /** The fake action bar we display so that it looks like we still have that */
    @InjectView(R.id.action_bar) View fakeActionBar;

    /** True once we've already loaded the adapter */
    private boolean adapterPopulated = false;

    /** True once all items have been shown; enables the scroll-driven fade of the header */
    private boolean queueDrained = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast when the host activity cannot supply the items.
        if(!(activity instanceof Callback)) {
            throw new RuntimeException(String.format(
                    "%s must be attached to an activity that implements its callbacks, %s does not",
                        InventoryListFragment.class.getSimpleName(), activity.getClass().getName()));
        }

        callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        // The empty callback stops a detached fragment from holding on to the activity.
        callback = EMPTY_CALLBACK;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the list view
        ListView listView = getListView();

        // Set the header view
        headerView = LayoutInflater.from(listView.getContext())
                .inflate(R.layout.list_header_store, listView, false);
        // The header is not selectable. List positions are offset by it, as onListItemClick
        // accounts for.
        listView.addHeaderView(headerView, null, false);

        // Set a footer view so we can keep the padding
        listView.addFooterView(new View(listView.getContext()), null, false);

        // Inflate views
        ButterKnife.inject(this, view);

        // Get our list of items
        List<InventoryItem> items = callback.getItems();

        // The staged reveal runs only on first creation. adapterPopulated keeps it from running
        // again when the view is rebuilt on the same fragment instance without saved state.
        if(savedInstanceState == null && !adapterPopulated) {
            // We haven't yet initialized, so do so
            adapterPopulated = true;
            setListAdapter(new InventoryListAdapter(view.getContext(), new ArrayList<InventoryItem>()));
            pendingItems = new ArrayDeque<InventoryItem>(items);

            // Don't use translucent yet
            fakeActionBar.setAlpha(1.0f);

            // And hide the header for now
            headerView.setVisibility(View.GONE);
            // Message 1 reveals the header at 500 ms. Message 2 starts adding items at 900 ms,
            // after the 400 ms header animation.
            handler.sendEmptyMessageDelayed(1, 500L);
            handler.sendEmptyMessageDelayed(2, 500L + 400L);
        } else {
            // This view has been re-created, so just add all items immediately
            adapterPopulated = true;
            // A rebuilt view shows everything at once, so the scroll-driven fade is enabled
            // immediately.
            queueDrained = true;
            setListAdapter(new InventoryListAdapter(view.getContext(), items));
        }

        // We watch the position changes closely in order to make the action bar fade out into translucent
        listView.setOnScrollListener(this);
    }

    @Override
    public void onDestroyView() {
        // Stop pending animations and release the views
        handler.removeMessages(2);
        // Dropping both pending messages keeps handleMessage from touching views that are about to
        // be released.
        handler.removeMessages(1);
        ButterKnife.reset(this);
        headerView = null;
        setListAdapter(null);

        super.onDestroyView();
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled = false;
        // A message can still arrive after the view is gone. Returning early avoids using reset
        // views.
        if(getView() == null) {
            return false;
        }

        switch (message.what) {
            case 1: {
                // Fade in the header
                headerView.setVisibility(View.VISIBLE);

                // Only animate if the header has been measured
                if(headerView.getHeight() != 0)
                {
                    // Set starting values
                    headerView.setTranslationY(-headerView.getHeight() + fakeActionBar.getHeight());
                    fakeActionBar.setAlpha(0.0f);
                    title.setAlpha(0.0f);
                    subtitle.setAlpha(0.0f);

                    // Create the animator set and play it
                    AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(headerView, View.TRANSLATION_Y, 0.0f))
                            .with(ObjectAnimator.ofFloat(title, View.ALPHA, 1.0f))
                            .with(ObjectAnimator.ofFloat(subtitle, View.ALPHA, 0.6f));
                    set.setDuration(400L);
                    set.setInterpolator(new DecelerateInterpolator());
                    set.start();
                }
                handled = true;
                break;
            }
            case 2: {
                // Set up appearance animations
                InventoryItem item = pendingItems.poll();
                if(item != null) {
                    // Add the next item to the list view
                    ListView listView = getListView();

                    // The appearing transition is installed once, when the first item is added.
                    if(listView.getLayoutTransition() == null) {
                        LayoutTransition transition = new LayoutTransition();
                        AnimatorSet set = new AnimatorSet();

                        // The target is left null because LayoutTransition assigns each appearing
                        // view as the target.
                        ObjectAnimator animTransY = ObjectAnimator.ofFloat(null, View.ALPHA, 0.0f, 1.0f);
                        animTransY.setInterpolator(new AccelerateInterpolator());
                        set.play(animTransY)
                                .with(ObjectAnimator.ofFloat(null, View.TRANSLATION_Y,
                                        -getResources().getDimension(R.dimen.store_item_appear), 0.0f));
                        set.setDuration(300L);

                        transition.setAnimator(LayoutTransition.APPEARING, set);
                        transition.setStartDelay(LayoutTransition.APPEARING, 0L);
                        listView.setLayoutTransition(transition);
                    }

                    ((InventoryListAdapter)super.getListAdapter()).add(item);
                }

                // Queue again if items remain
                if(pendingItems.size() > 0) {
                    // Each further item follows 300 ms later, matching the 300 ms appear
                    // animation.
                    handler.sendEmptyMessageDelayed(2, 300L);
                } else {
                    // All items are shown
                    queueDrained = true;

                    // Remove the layout transition now that no more items appear
                    getListView().setLayoutTransition(null);
                }
                handled = true;
                break;
            }
        }

        return handled;
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Log the chosen item
        Object item = l.getItemAtPosition(position);
        if(item instanceof InventoryItem) {
            InventoryItem info = (InventoryItem) item;
            LifxApplication.getAnalytics(getActivity()).trackEntity("Chose Bulb Pack", null, "type", "a21", "amount", info.sku);
        }

        // Create and show a new list item, accounting for the header view
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content,
                        ViewItemFragment.newInstance(position - l.getHeaderViewsCount()))
                .addToBackStack("view item")
                .commit();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the scroll position is used
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(queueDrained) {
            // The title's top offset is used as the height over which the header fades.
            int headerHeight = title.getTop();

            // Skip when the list is empty or the title has not been laid out
            if(totalItemCount != 0 && headerHeight != 0) {
                View itemView = view.getChildAt(0);

                // Get the alpha value by treating the header view top on the list as the lowest value
                int topValue = headerHeight;
                // The top item is the first visible element
                if(firstVisibleItem == 0 && itemView != null) {
                    // For example, if headerHeight is 200 and the first row's top is -50, topValue
                    // is 50, relValue is 0.75 and alpha is about 0.87. Once the first row scrolls
                    // away, topValue stays at headerHeight and alpha is 0.
                    topValue = Math.min(-itemView.getTop(), headerHeight);
                }

                // Compute the relative alpha value
                float relValue = 1.0f - topValue / (float)headerHeight;

                // Ease the fade with a square root
                float alpha = (float) Math.sqrt(relValue);

                // Title and subtitle match, faded out
                title.setAlpha(alpha);
                subtitle.setAlpha(0.6f * alpha);

                // Set fake action bar alpha
                fakeActionBar.setAlpha(alpha < 0.01 ? 1.0f : 0.0f);
            }
        }
    }
}
