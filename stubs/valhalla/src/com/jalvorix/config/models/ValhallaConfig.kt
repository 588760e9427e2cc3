// Stand-in for the Valhalla wrapper's com.jalvorix.config.models.ValhallaConfig (the engine's config model): the app
// only names the type, which ValhallaConfigManager serializes with Moshi's Kotlin reflection adapter.
package com.jalvorix.config.models

class ValhallaConfig
