package com.my.onlinevarsity;

/**
 * The quiz's home, opened when the user accepts the instructions in Fragment_Quiz. The app holds
 * nothing more of the quiz, so the screen is empty.
 */
public class ViewQuizHome extends BaseActivity {
}
