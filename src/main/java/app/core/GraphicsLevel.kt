/*
 * Lets code name a game profile as a graphics level, since both are one enum.
 */
package app.core

typealias GraphicsLevel = app.games.GameProfile
