package com.elneren.bean

/**
 * A card as the buyer entered it. The expiry month and year are numbers, so that they can be
 * formatted as MMYYYY.
 */
class CreditCard(
  val number: String,
  val exprMonth: Int,
  val exprYear: Int,
  val cvv2: String)
