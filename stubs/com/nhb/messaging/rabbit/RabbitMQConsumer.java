// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeoutException;

/**
 * Consumes the configured exchange through a queue of its own; subclasses handle each delivery.
 */
public abstract class RabbitMQConsumer {

	private final RabbitMQQueueConfig config;
	private final Connection connection;
	private Channel channel;
	private String queueName;

	public RabbitMQConsumer(RabbitMQQueueConfig config, Connection connection) {
		this.config = config;
		this.connection = connection;
	}

	public void start() {
		try {
			this.channel = connection.createChannel();
			channel.exchangeDeclare(config.getExchangeName(), config.getExchangeType());
			this.queueName = channel.queueDeclare().getQueue();
			channel.basicConsume(queueName, config.isAutoAck(), new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
						byte[] body) {
					RabbitMQConsumer.this.handleDelivery(consumerTag, envelope, properties, body);
				}
			});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void queueBind(String routingKey) throws IOException {
		channel.queueBind(queueName, config.getExchangeName(), routingKey);
	}

	public void close() throws IOException, TimeoutException {
		channel.close();
	}

	protected abstract void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
			byte[] body);
}
