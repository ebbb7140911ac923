// Stand-in for the Flutter embedding: only the parameter type of ViewDestroyListener.
package io.flutter.view;

/**
 * Empty here; Flutter's class holds a native view.
 */
public class FlutterNativeView {}
