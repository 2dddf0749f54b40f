package iotservice.device.setup;

/**
 * One port forwarding rule of a router device (SysSetup.portForwardList). The dialog that edits
 * the rules fills in its fields.
 */
public class PortForwardInfo {
}
