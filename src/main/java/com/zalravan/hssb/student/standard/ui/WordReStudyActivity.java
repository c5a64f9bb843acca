package com.zalravan.hssb.student.standard.ui;

import com.zalravan.hssb.student.standard.ui.base.BaseStudyActivity;

/** TEMPORARY placeholder. */
public class WordReStudyActivity extends BaseStudyActivity {
}
