package com.uzmap.pkg;

import com.uzmap.pkg.uzcore.UZAppActivity;

/**
 * The launcher activity: notifications open it.
 */
public class EntranceActivity extends UZAppActivity {
}
