package com.zenmedex.api.messaging;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Envelope of every message to and from the cloud; data holds the protobuf message as JSON text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TexMessage {
    private String messageId;
    private String messageType;
    private String tenantRefId;
    private String texExecutorId;
    private String data;
}
