// Stand-in for the B4A host (not served): only the annotations this library uses.
package anywheresoftware.b4a;

public class BA {
	public @interface ShortName {
		String value();
	}

	public @interface Version {
		float value();
	}

	public @interface Author {
		String value();
	}
}
