package com.my.onlinevarsity;

/**
 * An installed application, as LoadApplications would list them; it lists none (it passes null).
 */
public class ApplicationListModel {
}
