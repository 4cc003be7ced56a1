/*
 * EventBus payload telling subscribers whether the network is connected.
 */
package com.taltalia.qvfun.publico.entity.eventBus

class MessageNetworkChange(val isConnected: Boolean)
