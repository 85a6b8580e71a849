/*
 * Package-private enum naming two message kinds, releay and sensor.
 */
package cz.beldeno.DoorbellViewer;

enum MessageType {
	releay,
	sensor,
}
