package com.belvetec.ang.contracts

/** Common supertype of the list adapters' listeners. */
interface BaseAdapterListener
