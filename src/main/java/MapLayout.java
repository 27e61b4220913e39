/**
 * Holds a fixed 7-by-8 grid of short cell codes; border cells use character values, and the inner
 * cells mix small, negative and four-digit codes.
 */
public final class MapLayout
{
  short[][] layout = {
    { '=', ';', ';', ';', ':', ';', ';', '>' }, 
    { '<', 2015, -65, -66, '\002', 2001, 2016, '<' }, 
    { '<', '\001', -67, -68, '\002', -69, -70, '<' }, 
    { '<', '\002', '\002', '\002', '\002', -71, -72, '<' }, 
    { '<', 2109, -75, -75, '\002', -73, -74, '<' }, 
    { '<', 2010, 2002, 2103, '\002', 2003, 2012, '<' }, 
    { '?', ';', ';', ';', ';', ';', ';', '@' } };
}
