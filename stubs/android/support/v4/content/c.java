// Stand-in for the Android support library's ContextCompat under its obfuscated name "c"
// (c.checkSelfPermission): the same static members, inherited from ContextCompat.
package android.support.v4.content;

public class c extends ContextCompat {
	protected c() {
	}
}
