/*
 * Supplies list rows for a set of lighting effects, each with a settings button and an on/off
 * switch, and turns switch changes into the ListView's checked state and calls to its
 * item-selected listener. getView stores each row's position in a tag and registers the adapter
 * for clicks and checks. The handlers read that tag back through the parent of the button or
 * switch. The strobe effect is kept outside the list. onTouch drives it only while a finger is
 * held on its switch, after a one-time warning dialog, and reports it at position effects.length,
 * one past the list.
 */
package com.qualeno.app.effects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.lifx.beta.R;

import timber.log.Timber;

public class EffectsAdapter extends ArrayAdapter<BaseEffect> implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The showOnly2Effects flag picks between these two arrays. Their effect instances are static,
     * so every adapter built from the same array shares them and attaches them again.
     */
    private final static BaseEffect[] defaultEffects = new BaseEffect[]{
            new CandleEffect(),
            new RandomEffect(),
    };

    private final static BaseEffect[] allEffects = new BaseEffect[]{
            new MusicVisualizerEffect(),
            new CandleEffect(),
            new RandomEffect(),
            new PastelsEffect(),
            new ColorCycleEffect(),
    };

    /**
     * Static, so the warning appears once per process across all adapters.
     */
    private static boolean strobeWarningShown = false;

    public final BaseEffect[] effects;
    public final StrobeEffect strobeEffect = new StrobeEffect();

    /**
     * This class only reads this field. onCheckedChanged turns off its switch after every change,
     * and onTouch passes it as the selected view for the strobe.
     */
    public View checkedRow;

    private final FragmentManager fragmentManager;

    /**
     * The array goes straight to ArrayAdapter, so getItem(i) is effects[i]. Every effect is
     * attached to the activity up front.
     */
    private EffectsAdapter(Activity context, BaseEffect[] effects) {
        super(context, R.layout.list_item_effect, android.R.id.text1, effects);
        this.effects = effects;
        this.fragmentManager = context.getFragmentManager();
        for (BaseEffect effect : effects) {
            effect.attach(context);
        }
    }

    public EffectsAdapter(Activity context, boolean showOnly2Effects) {
        this(context, showOnly2Effects ? defaultEffects : allEffects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        // onClick and onCheckedChanged read this tag back to map a child view to its effect
        // position.
        row.setTag(R.id.tag_row, position);

        View button = ButterKnife.findById(row, R.id.btn_settings);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set default checked state
        Switch toggle = ButterKnife.findById(row, R.id.toggle_effect);
        if (toggle != null) {
            // The listener is removed while the state is set, so that binding a recycled row does
            // not fire onCheckedChanged and change the list's checked items.
            toggle.setOnCheckedChangeListener(null);
            // The switch mirrors the ListView's checked item, and stays off when the parent is not
            // a ListView.
            toggle.setChecked(parent instanceof ListView && ((ListView) parent).isItemChecked(position));
            toggle.setOnCheckedChangeListener(this);
        }

        return row;
    }

    @Override
    public void onClick(View v) {
        BaseEffect effect;
        // Expects the button's direct parent to be the row. A parent without a numeric position
        // tag opens the strobe's settings instead.
        ViewParent row = v.getParent();
        if (row instanceof View) {
            Object position = ((View) row).getTag(R.id.tag_row);
            if (position instanceof Number) {
                effect = getItem(((Number) position).intValue());
            } else {
                effect = strobeEffect;
            }
        } else {
            Timber.w("Layout structure for row has been modified");
            return;
        }

        LifxApplication.getAnalytics(v.getContext()).trackEntity("Effect Settings Opened", null, new Object[]{"type", effect.getName()});
        EffectSettingsFragment.newInstance(effect).show(fragmentManager, "effect setting");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch's parent must be the tagged row, and that row's parent must be the ListView
        // for the change to reach the list.
        ViewParent titleBar = buttonView.getParent();
        if (!(titleBar instanceof View)) {
            Timber.w("Layout structure for row has been modified");
            return;
        }

        Object row = ((View) titleBar).getTag(R.id.tag_row);
        if (row instanceof Number) {
            int position = ((Number) row).intValue();
            ViewParent listView = titleBar.getParent();
            if (listView instanceof ListView) {
                ListView list = (ListView) listView;
                AdapterView.OnItemSelectedListener listener = list.getOnItemSelectedListener();
                // The item is checked first and the listener told afterwards: checking calls
                // onItemSelected with the position and id, and unchecking calls onNothingSelected.
                list.setItemChecked(position, isChecked);
                if (listener != null) {
                    if (isChecked) {
                        listener.onItemSelected(list, (View) titleBar, position, getItemId(position));
                    } else {
                        listener.onNothingSelected(list);
                    }
                }
            }
        }

        // Runs after every change, whichever row changed.
        if (checkedRow != null) {
            ((Switch) ButterKnife.findById(checkedRow, R.id.toggle_effect)).setChecked(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // this forces the switch to take over the touch event
        View toggle = v.findViewById(R.id.toggle_effect);

        // The switch's parent must be a View. The listener is only fetched when that view's parent
        // is a ListView.
        ViewParent parent = toggle.getParent();
        if (!(parent instanceof View)) {
            Timber.w("Layout structure for row has been modified");
            return false;
        }

        if (toggle instanceof Switch) {
            ViewParent listView = parent.getParent();
            AdapterView.OnItemSelectedListener listener = null;
            ListView list = null;
            if (listView instanceof ListView) {
                list = (ListView) listView;
                // Any checked list item is unchecked before the strobe is handled.
                if (list.getCheckedItemCount() > 0) {
                    list.setItemChecked(list.getCheckedItemPosition(), false);
                }
                listener = list.getOnItemSelectedListener();
            }

            // Once the warning has been shown, a press turns the switch on and reports position
            // effects.length as both position and id; with all five effects that is 5. Release or
            // cancel turns it off and reports nothing selected.
            if (strobeWarningShown) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Switch) toggle).setChecked(true);
                        if (listener != null) {
                            listener.onItemSelected(list, checkedRow, effects.length, effects.length);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Switch) toggle).setChecked(false);
                        if (listener != null) {
                            listener.onNothingSelected(list);
                        }
                        break;
                }
            } else {
                // The first touch only shows this dialog and sets the flag, so the strobe starts
                // on the next press.
                new AlertDialog.Builder(toggle.getContext())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.effect_strobe_warning)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                strobeWarningShown = true;
            }

            // Returning true consumes every touch on the switch, so the switch's own touch
            // handling never runs.
            return true;
        }

        return false;
    }
}
