// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.rabbit;

import com.nhb.messaging.MessagingModel;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RabbitMQQueueConfig {

	private boolean autoAck;
	private String exchangeType;
	private String exchangeName;
	private MessagingModel type;
}
