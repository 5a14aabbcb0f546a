// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.rabbit.connection;

import com.nhb.common.vo.HostAndPort;
import com.nhb.common.vo.UserNameAndPassword;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import lombok.Getter;
import lombok.Setter;

/**
 * One amqp-client connection to the first of the endpoints that answers.
 */
public class RabbitMQConnectionPool {

	private final List<Address> addresses = new ArrayList<>();

	@Setter
	private UserNameAndPassword credential;

	@Getter
	private Connection connection;

	public void addEndpoints(HostAndPort... endpoints) {
		for (HostAndPort endpoint : endpoints) {
			addresses.add(new Address(endpoint.getHost(), endpoint.getPort()));
		}
	}

	public void init() {
		ConnectionFactory factory = new ConnectionFactory();
		if (credential != null) {
			factory.setUsername(credential.getUserName());
			factory.setPassword(credential.getPassword());
		}
		try {
			this.connection = factory.newConnection(addresses);
		} catch (IOException | TimeoutException e) {
			throw new IllegalStateException("Cannot connect to RabbitMQ at " + addresses, e);
		}
	}

	public void close() throws IOException {
		connection.close();
	}
}
