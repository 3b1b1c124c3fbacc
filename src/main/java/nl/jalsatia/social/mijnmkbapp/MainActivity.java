/*
 * Activity subclass with no members of its own; all behaviour comes from Activity.
 */
package nl.jalsatia.social.mijnmkbapp;

import android.app.Activity;

public class MainActivity extends Activity {
}
