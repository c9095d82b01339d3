StackMe: a crane hangs two blocks between two columns. Drop them so that three alike stand together in a column: they vanish and score. 
  
 Keys: 
 2 / 8: crane up / down 
 4 / 6: swap the hanging blocks 
 5: drop 
 1 3 7 9: move and swap at once 
 a soft key pauses the game. 
  
 A wild block matches any colour. A bomb clears two cells above and below it. Longer chains multiply the points. 
  
 When the drop timer runs out, the blocks drop by themselves. A column that reaches the red line costs a life. 
  
 Clear the level's count of blocks to end the level. Every second level unlocks a picture in the gallery.
