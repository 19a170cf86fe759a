package com.dalsavio.car.forum;

import com.dalsavio.car.activity.BaseActivity;

public class SendArticle extends BaseActivity {
}
