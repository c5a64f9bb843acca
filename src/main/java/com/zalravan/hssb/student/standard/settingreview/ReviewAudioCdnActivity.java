package com.zalravan.hssb.student.standard.settingreview;

import com.zalravan.hssb.student.standard.ui.base.BaseActivity;

/** TEMPORARY placeholder. */
public class ReviewAudioCdnActivity extends BaseActivity {
}
