// Stand-in for Velocity's player events.
package com.velocitypowered.api.event.player

import com.velocitypowered.api.proxy.Player

class ServerPostConnectEvent(val player: Player)
