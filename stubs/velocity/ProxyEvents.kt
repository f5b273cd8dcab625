// Stand-in for Velocity's proxy events.
package com.velocitypowered.api.event.proxy

class ProxyInitializeEvent
