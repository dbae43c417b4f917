package callbacks;

/** Callbacks handed to a navigation start or offline-graph preparation; no member is called. */
public class NavigationCallbacks {
}
