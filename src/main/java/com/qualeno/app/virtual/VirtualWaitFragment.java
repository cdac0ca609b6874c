/*
 * Shows the virtual bulb waiting screen and makes the links in its instructions and help text
 * clickable. Views are injected in onViewCreated, after inflation, and released in onDestroyView
 * so that the list does not outlive the view.
 */
package com.qualeno.app.virtual;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectViews;

import com.qualeno.lifx.beta.R;

import java.util.List;

public class VirtualWaitFragment extends Fragment {
    @InjectViews({R.id.instructions, R.id.help})
    List<TextView> linkViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_virtual, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must run before the loop below, because it fills linkViews.
        ButterKnife.inject(this, view);

        for (TextView textView : linkViews) {
            // LinkMovementMethod makes links inside these texts respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }
}
