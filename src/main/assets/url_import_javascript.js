// Injected by URLToDalnoniaService once a page has loaded. Reports the page to the service's
// "injectedObject" (ElementProtoConverter): the window size, then one JSON array per element, in
// document order, in CSS pixels of the document:
// [tagName, depth, nodeId, parentIndex, left, top, right, bottom, src, backgroundColor,
//  borderStyle, color, border, listStyleType, visible, svgString]
// and, for an element with text of its own, eight more entries:
// [text, fontSize, fontWeight, textDecoration, fontStyle, textTransform, verticalAlign, textAlign].
// parentIndex is the index of the nearest reported ancestor (-1 for none).
(function () {
  var bridge = window.injectedObject;
  if (!bridge) {
    return;
  }
  bridge.windowSize(window.innerWidth, window.innerHeight);

  var items = [];
  var indexOf = [];

  function ownText(el) {
    var text = '';
    for (var child = el.firstChild; child; child = child.nextSibling) {
      if (child.nodeType === 3) {
        text += child.nodeValue;
      }
    }
    return text.replace(/\s+/g, ' ').trim();
  }

  function visit(el, depth, parentIndex) {
    var tag = el.tagName;
    if (tag === 'SCRIPT' || tag === 'STYLE' || tag === 'NOSCRIPT' || tag === 'HEAD') {
      return;
    }
    var style = window.getComputedStyle(el);
    var rect = el.getBoundingClientRect();
    var left = rect.left + window.scrollX;
    var top = rect.top + window.scrollY;
    var visible = style.display !== 'none' && style.visibility !== 'hidden' && rect.width > 0 && rect.height > 0;
    var src = tag === 'IMG' ? (el.currentSrc || el.src || '') : '';
    var svg = tag.toLowerCase() === 'svg' ? el.outerHTML : '';
    var spec = [tag, depth, items.length + 1, parentIndex, left, top, left + rect.width, top + rect.height,
      src, style.backgroundColor, style.borderStyle, style.color, style.border, style.listStyleType,
      visible ? 1 : 0, svg];
    var text = ownText(el);
    if (text.length > 0) {
      spec.push(text, style.fontSize, style.fontWeight, style.textDecoration, style.fontStyle,
        style.textTransform, tag === 'SUP' || tag === 'SUB' ? tag : style.verticalAlign, style.textAlign);
    }
    var index = items.length;
    items.push(JSON.stringify(spec));
    if (svg.length > 0) {
      return;
    }
    for (var child = el.firstElementChild; child; child = child.nextElementSibling) {
      visit(child, depth + 1, index);
    }
  }

  if (document.body) {
    visit(document.body, 0, -1);
  }
  bridge.onElements(items);
  bridge.onJavaScriptFinishedSuccessfully();
})();
