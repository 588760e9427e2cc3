// Stand-in for the Valhalla wrapper's com.valhalla.config.models.ValhallaConfig (the engine's config model): the app
// only names the type, which ValhallaConfigManager serializes with Moshi's Kotlin reflection adapter.
package com.valhalla.config.models

class ValhallaConfig
