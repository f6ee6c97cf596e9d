package com.quameren.desktop.data.marketplace

/**
 * The Marketplace trust settings the app is started with: the public keys catalog files must be
 * signed with. Bound once in the marketplace module; no caller reads more than the keys.
 */
class MarketplaceApi(val publicKeys: List<String>)
