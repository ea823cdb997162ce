/*
 * Lombok data holder bundling a target address, payload bytes, a type code and a message type.
 */
package com.prileren.BluetoothleTransfer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
class BluetoothLeTransferData {
    String address;
    byte[] source;
    int type;
    int msgType;
}
