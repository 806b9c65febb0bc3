/*
 * Fragment that shows one drawable resource in an ImageView, with the resource id supplied through
 * newInstance and read back when the view is created.
 */
package com.pritelio.placechat.release.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pritelio.placechat.release.R;

public final class TutorFragment extends Fragment {
    private static final String ARG_ID_DRAWABLE = "idDrawable";
    private int idDrawable;

    /**
     * The resource id is kept in the arguments Bundle as well as in a plain field.
     */
    static public TutorFragment newInstance(int idDrawable) {
        TutorFragment tutorFragment = new TutorFragment();
        tutorFragment.idDrawable = idDrawable;
        Bundle args = new Bundle();
        args.putInt(ARG_ID_DRAWABLE, idDrawable);
        tutorFragment.setArguments(args);
        return tutorFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tutor_fragment, container, false);
        ImageView tutorIv = (ImageView) v.findViewById(R.id.tutor_iv);
        if (getArguments() != null) {
            // After the framework re-creates the fragment, the field is back at 0 but the
            // arguments Bundle is restored, so the id comes from there; if the key is missing, the
            // current field value is the default.
            idDrawable = getArguments().getInt(ARG_ID_DRAWABLE, idDrawable);
        }
        tutorIv.setImageResource(idDrawable);
        return v;
    }
}
