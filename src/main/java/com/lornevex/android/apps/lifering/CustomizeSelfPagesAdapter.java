package com.lornevex.android.apps.lifering;

import android.content.Context;

/**
 * The pages of CustomizeSelfActivity, one text of R.array.customize_self_pages each.
 */
public class CustomizeSelfPagesAdapter extends FlowAdapter {

    public CustomizeSelfPagesAdapter(Context context) {
        super(context, R.array.customize_self_pages);
    }
}
