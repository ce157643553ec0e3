package com.ralronia.aegis.core.model

/**
 * The player options ([MediaMeta]) as the meta gives them; without options, all defaults.
 */
class PlayerOptions(options: Map<String, Any?> = emptyMap()) : MediaMeta(options)
