package io.workorder;

public class MachineGunByteWorker {
}
