/*
 * Plain mutable holder for a player's current state: position and duration as longs, and whether
 * moving next, moving previous and seeking are possible. Nothing here checks that the position
 * stays within the duration.
 */
package it.ixnenex.tdownloader.model;

public class PlayerPlayngStatistics
{
  private boolean canNext;
  private boolean canPrevious;
  private long duration;
  private long position;
  private boolean isSeekable;
  
  /**
   * Every value starts at false or 0 until its setter is called.
   */
  public PlayerPlayngStatistics() {}
  
  public long getDuration()
  {
    return duration;
  }
  
  public long getPosition()
  {
    return position;
  }
  
  public boolean isCanNext()
  {
    return canNext;
  }
  
  public boolean isCanPrevious()
  {
    return canPrevious;
  }
  
  public boolean isSeekable()
  {
    return isSeekable;
  }
  
  public void setCanNext(boolean canNext)
  {
    this.canNext = canNext;
  }
  
  public void setCanPrevious(boolean canPrevious)
  {
    this.canPrevious = canPrevious;
  }
  
  public void setDuration(long duration)
  {
    this.duration = duration;
  }
  
  public void setPosition(long position)
  {
    this.position = position;
  }
  
  public void setSeekable(boolean isSeekable)
  {
    this.isSeekable = isSeekable;
  }
}
