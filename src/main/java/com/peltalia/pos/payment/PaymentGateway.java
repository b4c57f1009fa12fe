/*
 * Contract for a service that carries out a card payment described by PaymentInfoMagcard.
 */
package com.peltalia.pos.payment;

public interface PaymentGateway {
 
    public void execute(PaymentInfoMagcard card);
}
