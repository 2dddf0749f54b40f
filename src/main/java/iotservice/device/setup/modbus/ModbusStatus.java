package iotservice.device.setup.modbus;

/**
 * Runtime state of one Modbus channel (Status.modbusStatusList). The status dialog that shows it
 * fills in its fields.
 */
public class ModbusStatus {
}
