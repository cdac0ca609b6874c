/*
 * Provides a base fragment with a collapsing header: a header image that scrolls at half speed, a
 * title block that slides up and then pins, and an action-bar background that scales in once the
 * header has scrolled past. onCreateView inflates a generic scroll or list layout, or a fixed
 * layout for the no-argument constructor, wires scroll, layout and touch listeners, injects the
 * views and works out headerScrollRange. Every scroll source feeds applyScrollOffset, which uses
 * lastScrollOffset to skip repeats and the bar's activated flag to track whether it is shown.
 * onDestroyView removes the listeners and resets that state, so a recreated view starts fresh.
 */
package com.qualeno.app.util;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.qualeno.lifx.beta.R;

public abstract class MaterialScrollFragment extends Fragment implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener, AbsListView.OnScrollListener {
    /**
     * Optional because a layout carries either a ScrollView or a ListView; onViewCreated requires
     * at least one of them.
     */
    @InjectView(R.id.scroll) @Optional public ScrollView scrollView;
    @InjectView(android.R.id.list) @Optional protected ListView listView;
    @InjectView(R.id.material_header_image) public View headerImage;
    @InjectView(R.id.material_header_title) public ViewGroup headerTitle;
    @InjectView(R.id.material_header_text_1) public TextView headerText1;
    @InjectView(R.id.material_header_text_2) public TextView headerText2;
    @InjectView(R.id.material_bg_action_bar) public View bgActionBar;

    /**
     * Integer.MIN_VALUE marks that no offset has been applied since the view was created, which
     * makes the first application snap the bar instead of animating it.
     */
    private int lastScrollOffset = Integer.MIN_VALUE;
    /**
     * The pixels the header can scroll before the title pins below the action-bar area.
     */
    private int headerScrollRange;

    /**
     * Zero selects the generic layouts and header setup from the resource ids below; any other
     * value means a fixed layout whose header is left as inflated.
     */
    private final int layoutResId;
    private final boolean useListLayout;
    private final int headerImageRes;
    private final int headerTextRes;
    private final int headerText2Res;
    private final int headerBgRes;

    private View footerView;

    /**
     * Builds the generic-layout mode; a headerText2Res of 0 hides the second header line.
     */
    public MaterialScrollFragment(boolean useListLayout, int headerImageRes, int headerBgRes, int headerTextRes, int headerText2Res) {
        layoutResId = 0;
        this.useListLayout = useListLayout;
        this.headerImageRes = headerImageRes;
        this.headerTextRes = headerTextRes;
        this.headerText2Res = headerText2Res;
        this.headerBgRes = headerBgRes;
    }

    /**
     * Constructor for subclasses using the fixed store item layout
     */
    public MaterialScrollFragment() {
        layoutResId = R.layout.fragment_store_item;
        useListLayout = false;
        headerImageRes = 0;
        headerTextRes = 0;
        headerText2Res = 0;
        headerBgRes = 0;
    }

    /**
     * Final, so subclasses supply their body through createContentView or the fixed layout, not by
     * replacing this inflation and wiring.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView;
        if (layoutResId == 0) {
            rootView = inflater.inflate(useListLayout ? R.layout.fragment_material_list : R.layout.fragment_material_scroll, container, false);
        } else {
            rootView = inflater.inflate(layoutResId, container, false);
        }
        // Looked up directly because the listeners must be attached before ButterKnife injection
        // sets the fields.
        final ScrollView scrollView = ButterKnife.findById(rootView, R.id.scroll);
        final ListView listView = ButterKnife.findById(rootView, android.R.id.list);

        if (listView != null) {
            // A non-selectable header row is added so the list can scroll under the header;
            // onScroll reads this row's top as the scroll offset.
            listView.addHeaderView(inflater.inflate(R.layout.list_header_material_image, listView, false), null, false);
            listView.setOnScrollListener(this);
        } else if (scrollView != null) {
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            observer.addOnScrollChangedListener(this);
            observer.addOnGlobalLayoutListener(this);
            scrollView.setOnTouchListener(this);
            // The subclass content is appended inside the ScrollView's single child, and only in
            // generic mode, where the layout has no content of its own.
            final ViewGroup scrollContent = (ViewGroup) scrollView.getChildAt(0);
            if (layoutResId == 0) {
                scrollContent.addView(createContentView(inflater, scrollContent));
            }
        }

        ButterKnife.inject(this, rootView);

        // Header image, texts and backgrounds come from constructor resources only in generic
        // mode.
        if (layoutResId == 0) {
            if (headerImage instanceof ImageView) {
                ((ImageView) headerImage).setImageResource(headerImageRes);
            }
            headerText1.setText(headerTextRes);
            if (headerText2Res == 0) {
                headerText2.setVisibility(View.GONE);
            } else {
                headerText2.setText(headerText2Res);
                headerText2.setMovementMethod(LinkMovementMethod.getInstance());
            }

            headerTitle.setBackgroundResource(headerBgRes);
            bgActionBar.setBackgroundResource(headerBgRes);
        }
        // The header image height minus the bar height, read from layout params through
        // MeasureSpec.getSize, which masks off mode bits; heights of 200 and 56 give 144.
        headerScrollRange = View.MeasureSpec.getSize(headerImage.getLayoutParams().height) - View.MeasureSpec.getSize(bgActionBar.getLayoutParams().height);
        // The bar starts collapsed and is scaled in later by applyScrollOffset.
        bgActionBar.setScaleY(0f);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has injected the fields, so a layout with neither view fails as
        // soon as it is created.
        if (scrollView == null && listView == null) {
            throw new IllegalStateException("Must have a ScrollView with ID R.id.scroll or a ListView with ID android.R.id.list");
        }
    }

    /**
     * Generic-mode subclasses must override this; fixed-layout subclasses never reach it.
     */
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        throw new RuntimeException("Non-custom layout subclass must override createContentView");
    }

    /**
     * Returns {@link #scrollView}, throwing if this fragment has none
     */
    public final ScrollView getScrollView() {
        if (scrollView == null) {
            throw new IllegalStateException("getScrollView() called on fragment constructed without ScrollView");
        }
        return scrollView;
    }

    /**
     * Returns {@link #listView}, throwing if this fragment has none
     */
    public final ListView getListView() {
        if (listView == null) {
            throw new IllegalStateException("getListView() called on fragment constructed without ListView");
        }
        return listView;
    }

    /**
     * Builds the footer once and reuses it; later calls only change its text. Returns null if the
     * footer has no text1 view, and throws through getListView when there is no list.
     */
    public final TextView setFooterText(int stringRes) {
        ListView listView = getListView();
        if (footerView == null) {
            footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_footer_onboard, listView, false);
            final View divider = ButterKnife.findById(footerView, R.id.divider);
            if (divider != null) {
                // Shifted up by its own height so it overlaps the edge above it.
                divider.setTranslationY(-getResources().getDimension(R.dimen.material_divider_height));
            }
            listView.addFooterView(footerView, null, false);
        }
        TextView footerText = ButterKnife.findById(footerView, android.R.id.text1);
        if (footerText != null) {
            footerText.setText(stringRes);
            footerText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return footerText;
    }

    @Override
    public void onDestroyView() {
        // Reset so that the next view snaps the bar to its state instead of animating it from a
        // stale offset.
        lastScrollOffset = Integer.MIN_VALUE;
        if (scrollView != null) {
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            observer.removeOnScrollChangedListener(this);
            observer.removeGlobalOnLayoutListener(this);
        }
        footerView = null;
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onGlobalLayout() {
        // A layout pass can change the scroll position without a scroll event, so the header is
        // re-synced here.
        onScrollChanged();
    }

    @Override
    public void onScrollChanged() {
        if (scrollView != null) {
            applyScrollOffset(scrollView.getScrollY());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Without items there is no header row to measure yet.
        if (totalItemCount == 0) {
            // No items yet
            return;
        }
        if (firstVisibleItem == 0) {
            // The header is visible, scroll according to where it landed
            if (view != null) {
                final View header = view.getChildAt(0);
                if (header != null) {
                    // Child 0 is the header row here, so a top of -40 gives an offset of 40.
                    applyScrollOffset(-header.getTop());
                }
            }
        } else {
            // The header is scrolled off, treat it as fully consumed
            applyScrollOffset(headerScrollRange + headerTitle.getHeight());
        }
    }

    /**
     * Moves the image at half the offset for parallax, so an offset of 100 moves it 50.
     */
    public final void applyScrollOffset(int offset) {
        if (lastScrollOffset == offset) {
            return;
        }
        headerImage.setTranslationY(offset / 2f);
        // At or past the range, the title pins at -headerScrollRange and the bar sits at its final
        // position.
        if (offset >= headerScrollRange) {
            headerTitle.setTranslationY(-headerScrollRange);
            bgActionBar.setTranslationY(0);
            // Animates only after a previous offset and when the offset lies inside the title band
            // or the bar is already full; otherwise, as on the first call or a jump far past the
            // header, it snaps to full scale.
            if (lastScrollOffset != Integer.MIN_VALUE && (offset < headerScrollRange + headerTitle.getHeight() || !(bgActionBar.getScaleY() < 1))) {
                // The activated flag keeps each scroll event from restarting the same animation.
                if (!bgActionBar.isActivated()) {
                    bgActionBar.clearAnimation();
                    bgActionBar.setPivotY(bgActionBar.getHeight());
                    bgActionBar.animate()
                            .scaleY(1)
                            .setDuration(200)
                            .setInterpolator(new DecelerateInterpolator(2f))
                            .start();
                    bgActionBar.setActivated(true);
                }
            } else {
                bgActionBar.setScaleY(1f);
                bgActionBar.clearAnimation();
                bgActionBar.setActivated(true);
            }
        } else {
            // Scroll according to swiping trajectory while the header is still on-screen
            headerTitle.setTranslationY(-offset);
            // With a range of 144 and an offset of 100, the bar sits 44 pixels down and moves with
            // the header.
            bgActionBar.setTranslationY(headerScrollRange - offset);
            // Collapses the bar only if it was shown, and clears the flag so it can expand again
            // later.
            if (bgActionBar.isActivated()) {
                bgActionBar.clearAnimation();
                bgActionBar.setPivotY(bgActionBar.getHeight());
                bgActionBar.animate()
                        .scaleY(0)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator(2f))
                        .start();
                bgActionBar.setActivated(false);
            }
        }
        // Stored only after the header has been updated, so an equal offset next time returns at
        // once.
        lastScrollOffset = offset;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        // A drag applies the current scrollY right away; returning false leaves the ScrollView to
        // handle the touch itself.
        if (view == scrollView) {
            switch (motion.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return false;
                case MotionEvent.ACTION_MOVE:
                    applyScrollOffset(scrollView.getScrollY());
                    return false;
            }
        }
        return false;
    }
}
