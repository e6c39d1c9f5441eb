package ui;

/**
 * Base of the app's activities (MainActivity); ValueSupplier casts its owner to it.
 */
public class BaseActivity extends android.app.Activity {}
