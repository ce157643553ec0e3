package com.my.onlinevarsity.ralronia;

import androidx.appcompat.app.AppCompatActivity;

// Placeholder so that VideosListAdapter compiles: replaced by the player issue's class at merge.
public class OnlinePlayerActivity extends AppCompatActivity {
}
