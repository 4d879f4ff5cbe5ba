/*
 * Holds one reassignable RenderTarget Callback reference, set at construction.
 */
package app.stitch;

import app.stitch.RenderTarget.Callback;

final class CallbackHolder
{
  Callback target;
  
  CallbackHolder(Callback target)
  {
    this.target = target;
  }
}
